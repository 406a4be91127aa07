// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.event;

public class CallEvent extends Event {
    /** Set by Instance.Calls.call when the call is placed. */
    public String accountId;
    public String dialAction;

    public CallEvent(String remoteNumber) {
        super(remoteNumber);
    }
}
