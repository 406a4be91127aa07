// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A party of an event stream: a quick-dial record, an address-book contact, or neither.
 */
public class StreamParty {
    @Nullable
    public final String quickDialRecordId;
    @Nullable
    public final ContactId contactId;

    public StreamParty(@Nullable String quickDialRecordId, @Nullable ContactId contactId) {
        this.quickDialRecordId = quickDialRecordId;
        this.contactId = contactId;
    }
}
