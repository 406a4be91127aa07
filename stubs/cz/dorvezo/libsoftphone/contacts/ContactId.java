// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.contacts;

/**
 * A contact's id within its source (address book).
 */
public class ContactId {
    public final String source;
    public final String id;

    public ContactId(String source, String id) {
        this.source = source;
        this.id = id;
    }
}
