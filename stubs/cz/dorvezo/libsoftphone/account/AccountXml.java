// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.account;

import cz.dorvezo.ali.Xml;

/**
 * An account's settings, e.g. {@code <account><id>1</id><type>sip</type><title>Work</title></account>}.
 */
public class AccountXml {
    private final Xml mXml;

    public AccountXml(Xml xml) {
        mXml = xml;
    }

    public Xml getXml() {
        return mXml;
    }

    public String getId() {
        return mXml.getChildValue("id");
    }

    public String getTypeId() {
        return mXml.getChildValue("type");
    }
}
