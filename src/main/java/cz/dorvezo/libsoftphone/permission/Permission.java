package cz.dorvezo.libsoftphone.permission;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of Android runtime permissions that can be requested together.
 * Results come back through {@link #onRequestPermissionsResult}, which cz.dorvezo.app.Activity calls.
 */
public class Permission {
    private static final Log LOG = new Log(Permission.class);

    /** Pending requests by request code. */
    private static final Map<Integer, Permission> sPending = new HashMap<>();
    /**
     * Wraps to 0 after 0xffff.
     */
    private static int sNextRequestCode;

    private final String[] mPermissions;
    private Callback mCallback;
    private android.app.Activity mActivity;

    public enum Status {
        Granted,
        Denied,
        /** Denied and the system no longer asks the user. */
        DeniedPermanently
    }

    public interface Callback {
        void onResult(Permission permission, Status status);
    }

    private Permission(String[] permissions) {
        mPermissions = permissions;
    }

    public static Permission fromStrings(String... permissions) {
        return new Permission(permissions);
    }

    /** Calls back at once when all are granted already, else after the user answers the system prompt. */
    public void request(Callback callback) {
        // Every permission must be granted; one missing sends the whole set to the prompt. An
        // empty set counts as granted.
        boolean granted = true;
        for (String permission : mPermissions) {
            granted &= ContextCompat.checkSelfPermission(AndroidUtil.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onResult(this, Status.Granted);
            return;
        }

        // Only a current activity can show the system prompt; without one the caller hears Denied
        // and no prompt shows.
        android.app.Activity activity = Application.instance().getCurrentActivity();
        if (activity == null) {
            LOG.warning("No resumed activity to request permissions from");
            callback.onResult(this, Status.Denied);
            return;
        }
        // Kept until the result arrives, for the rationale check and the callback; cleared there.
        mCallback = callback;
        mActivity = activity;
        // FragmentActivity accepts only the lower 16 bits of a request code.
        int requestCode = sNextRequestCode;
        // e.g. 65535 + 1 masks to 0; a code still pending after 65536 requests is replaced in
        // sPending.
        sNextRequestCode = (sNextRequestCode + 1) & 0xffff;
        sPending.put(requestCode, this);
        ActivityCompat.requestPermissions(activity, mPermissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removed first, so a repeated or unknown code is ignored.
        Permission request = sPending.remove(requestCode);
        if (request == null) {
            return;
        }
        // An empty result means the request was interrupted.
        Status status = grantResults.length > 0 ? Status.Granted : Status.Denied;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A denial with no rationale to show counts as permanent and decides the status at
                // once; any other denial gives Denied unless a later one is permanent.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(request.mActivity, permissions[i])) {
                    status = Status.DeniedPermanently;
                    break;
                }
                status = Status.Denied;
            }
        }
        // Cleared so the finished request no longer holds the activity.
        Callback callback = request.mCallback;
        request.mCallback = null;
        request.mActivity = null;
        // Results arrive before the activity resumes; the callback runs once it has, so it may show dialogs.
        final Status result = status;
        AndroidUtil.handler.post(() -> callback.onResult(request, result));
    }
}
