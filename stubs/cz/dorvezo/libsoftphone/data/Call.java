// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.data;

public final class Call {
    private Call() {
    }

    public enum State {
        Trying,
        Established,
        Terminated
    }

    public enum DesiredMedia {
        Audio,
        Video
    }
}
