// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.event;

import java.util.List;

/**
 * A conversation (calls and messages) with its parties.
 */
public class EventStream {
    public final List<StreamParty> parties;

    public EventStream(List<StreamParty> parties) {
        this.parties = parties;
    }
}
