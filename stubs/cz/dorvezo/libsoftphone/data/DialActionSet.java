// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The dial action (e.g. "sip", "callthrough") to use per account type, with a default for other types.
 */
public class DialActionSet {
    private final String mDefaultAction;
    private final Map<String, String> mActions = new HashMap<>();

    public DialActionSet(String defaultAction) {
        mDefaultAction = defaultAction;
    }

    public DialActionSet put(String accountTypeId, String action) {
        mActions.put(accountTypeId, action);
        return this;
    }

    public String dialActionForAccountType(String accountTypeId) {
        final String action = mActions.get(accountTypeId);
        return action != null ? action : mDefaultAction;
    }
}
