/*
 * Static helpers that get resources, strings, drawables, colours, permission checks, toasts and
 * screen size through getContext(). getContext() uses the Activity that Application tracks as
 * resumed, or the application object when none is resumed. Every helper therefore depends on
 * Application.instance() already being set, and its result follows whichever context is current at
 * the moment of the call.
 */
package cz.dorvezo.ali;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cz.dorvezo.app.Application;

/**
 * Static access to the app's context, resources and main thread.
 */
public final class AndroidUtil {
    /**
     * Anything posted here runs on the main thread, whatever thread posts it.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private AndroidUtil() {
    }

    /** The resumed Activity if there is one, else the application. */
    public static Context getContext() {
        // Null between a pause and the next resume, as while the app is in the background, so
        // resources and toasts then come from the application context.
        android.app.Activity activity = Application.instance().getCurrentActivity();
        return activity != null ? activity : Application.instance();
    }

    public static Context getApplicationContext() {
        return Application.instance();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static String getString(int resId, Object... args) {
        return getResources().getString(resId, args);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public static boolean checkPermission(String permission) {
        // Any result other than PERMISSION_GRANTED, including denied, gives false.
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void toast(boolean longDuration, int resId) {
        Toast.makeText(getContext(), resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }
}
