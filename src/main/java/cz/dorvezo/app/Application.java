/*
 * Keeps the one Application object in a static field set by its constructor, so instance() works
 * anywhere once the process has created it. onCreate registers lifecycle callbacks that track the
 * resumed Activity for getCurrentActivity. Subclasses install the injector with setInjector and
 * may store an action sheet config for a dialog activity to read later. The onTaskRemoved set is a
 * CopyOnWriteArraySet, so listeners can be added or removed while TaskRemovedService iterates it.
 */
package cz.dorvezo.app;

import android.graphics.Typeface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.injector.SoftphoneInjector;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base application: the single instance, the injector the app installs, and the resumed Activity.
 */
public class Application extends android.app.Application {
    /** Called from TaskRemovedService when the user removes the app's task. */
    public static final Set<OnTaskRemoved> onTaskRemoved = new CopyOnWriteArraySet<>();

    private static Application sInstance;

    private SoftphoneInjector mInjector;
    private CallActionSheetConfig mCurrentActionSheetConfig;
    private android.app.Activity mCurrentActivity;

    public interface OnTaskRemoved {
        void onTaskRemoved();
    }

    public Application() {
        // Set in the constructor rather than in onCreate, so instance() is already usable while
        // any onCreate runs, subclasses' included.
        sInstance = this;
    }

    public static Application instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull android.app.Activity activity) {
                // A newly resumed activity replaces whichever one was tracked before.
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(@NonNull android.app.Activity activity) {
                // Clears only when the paused activity is the tracked one, so a pause that arrives
                // after another activity resumed leaves the newer one in place.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            // Only resume and pause change the current activity.
            @Override
            public void onActivityCreated(@NonNull android.app.Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull android.app.Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull android.app.Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull android.app.Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull android.app.Activity activity) {
            }
        });
    }

    /** The resumed Activity, or null. */
    @Nullable
    public android.app.Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public Typeface getDefaultFont() {
        return Typeface.DEFAULT;
    }

    public SoftphoneInjector getInjector() {
        // Null until a subclass calls setInjector, yet the base Activity, Fragment and Action call
        // this while injecting, so setInjector must come first.
        return mInjector;
    }

    protected void setInjector(SoftphoneInjector injector) {
        mInjector = injector;
    }

    /** Kept for the action sheet dialog activity, which reads it when it starts. */
    public void setCurrentActionSheetConfig(CallActionSheetConfig config) {
        mCurrentActionSheetConfig = config;
    }

    public CallActionSheetConfig getCurrentActionSheetConfig() {
        return mCurrentActionSheetConfig;
    }
}
