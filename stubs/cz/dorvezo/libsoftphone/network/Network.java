// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.network;

/**
 * The kind of the device's active network.
 */
public enum Network {
    None,
    Wifi,
    Mobile,
    /** Connected through something else (ethernet, VPN only, ...). */
    Other
}
