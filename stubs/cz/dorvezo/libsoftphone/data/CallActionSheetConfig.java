// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.data;

import java.util.List;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * A call waiting for the user to pick how to dial it: the call, its account and the dial actions offered.
 */
public class CallActionSheetConfig {
    private final CallEvent mEvent;
    private final String mAccountId;
    private final List<String> mDialActions;

    public CallActionSheetConfig(CallEvent event, String accountId, List<String> dialActions) {
        mEvent = event;
        mAccountId = accountId;
        mDialActions = dialActions;
    }

    public CallEvent getEvent() {
        return mEvent;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public List<String> getDialActions() {
        return mDialActions;
    }
}
