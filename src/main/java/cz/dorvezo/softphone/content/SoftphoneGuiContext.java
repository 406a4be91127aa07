package cz.dorvezo.softphone.content;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.content.Setting;
import cz.dorvezo.sso.SsoService;

public class SoftphoneGuiContext extends GuiContext {
    /** "about:blank" means no conferencing UI host has been provisioned. */
    public final Setting conferencingUIHost = new Setting("conferencingUIHost", "about:blank");
    public final Setting lastKnownSsoToken = new Setting("lastKnownSsoToken", "");
    /** Expiry of lastKnownSsoToken in epoch millis; 0 (no token yet) counts as expired. */
    private final Setting mSsoTokenExpiry = new Setting("ssoTokenExpiry", "0");
    /** Touched on the main thread only. */
    private final List<Runnable> mSsoTokenChangeCallbacks = new ArrayList<>();
    private boolean mSsoTokenRequested;

    public static SoftphoneGuiContext instance() {
        return (SoftphoneGuiContext) GuiContext.instance();
    }

    public boolean isSsoTokenExpired() {
        // e.g. expiry 1000 and now 1000 counts as expired. The stored text must parse as a long.
        return System.currentTimeMillis() >= Long.parseLong(mSsoTokenExpiry.get());
    }

    /**
     * Asks the sign-in service for a new token, unless a request is already under way; its answer (on the
     * main thread) is stored, then the callbacks run.
     */
    public void requestSsoToken() {
        // Calls while one is pending are dropped; those callers hear of the new token through the
        // change callbacks.
        if (mSsoTokenRequested) {
            return;
        }
        mSsoTokenRequested = true;
        SsoService.requestToken((token, expiresAtMillis) -> {
            // Cleared before storing, so a callback may request again.
            mSsoTokenRequested = false;
            lastKnownSsoToken.set(token);
            mSsoTokenExpiry.set(String.valueOf(expiresAtMillis));
            // A copy, as a callback may close its own handle while it runs.
            for (Runnable callback : new ArrayList<>(mSsoTokenChangeCallbacks)) {
                callback.run();
            }
        });
    }

    public Handle addSsoTokenChangeCallback(Runnable callback) {
        mSsoTokenChangeCallbacks.add(callback);
        // Closing the handle removes one equal entry, so a callback added twice needs two closes.
        return new Handle(() -> mSsoTokenChangeCallbacks.remove(callback));
    }

    /** The stored file with that id, in the "files" folder of the app's files dir. */
    public File pathFromId(String fileId, String ext) {
        // e.g. id "abc" and ext "jpg" give files/abc.jpg.
        return new File(new File(Application.instance().getFilesDir(), "files"), fileId + "." + ext);
    }
}
