// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.event;

/**
 * An event (call or message) with a remote party.
 */
public abstract class Event {
    private final String mRemoteNumber;

    protected Event(String remoteNumber) {
        mRemoteNumber = remoteNumber;
    }

    public String getRemoteNumber() {
        return mRemoteNumber;
    }
}
