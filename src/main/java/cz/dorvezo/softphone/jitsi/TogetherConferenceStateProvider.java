package cz.dorvezo.softphone.jitsi;

/**
 * Tells whether the Together page is in a conference.
 */
public interface TogetherConferenceStateProvider {
    /**
     * Asked by GuiCallHandler each time the conference state is queried.
     */
    boolean isInConference();
}
