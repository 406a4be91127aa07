/*
 * Process-wide singleton that call screens share. It holds the app's call UI interface, which
 * stays null until setAppInterface is called. It keeps the registered Together state providers and
 * reports a conference when any of them is in one. Placing a call is handed straight to the
 * engine.
 */
package cz.dorvezo.softphone.call;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.jitsi.TogetherConferenceStateProvider;

/**
 * Places calls through the engine and keeps the app's call UI interface and the Together conference state.
 */
public class GuiCallHandler {
    private static final GuiCallHandler INSTANCE = new GuiCallHandler();

    /**
     * A copy-on-write list lets providers register or unregister while isInTogetherConference
     * loops over it, with no ConcurrentModificationException. A provider added twice is listed
     * twice, and each remove drops one copy.
     */
    private final List<TogetherConferenceStateProvider> mTogetherProviders = new CopyOnWriteArrayList<>();
    private CallHandlerAppInterface mAppInterface;

    public static GuiCallHandler getInstance() {
        return INSTANCE;
    }

    public void setAppInterface(CallHandlerAppInterface appInterface) {
        mAppInterface = appInterface;
    }

    public CallHandlerAppInterface getAppInterface() {
        return mAppInterface;
    }

    public void registerTogetherStateProvider(TogetherConferenceStateProvider provider) {
        mTogetherProviders.add(provider);
    }

    public void unregisterTogetherStateProvider(TogetherConferenceStateProvider provider) {
        mTogetherProviders.remove(provider);
    }

    /**
     * Stops at the first provider in a conference; with no providers registered the answer is
     * false.
     */
    public boolean isInTogetherConference() {
        for (TogetherConferenceStateProvider provider : mTogetherProviders) {
            if (provider.isInConference()) {
                return true;
            }
        }
        return false;
    }

    public void call(CallEvent event, String accountId, String dialAction) {
        Instance.Calls.call(event, accountId, dialAction);
    }
}
