/*
 * Headless fragment that turns group ids into Android permissions. On its first resume it asks the
 * host activity for group ids and maps each one to permission strings for the running Android
 * version. It requests them all at once through Permission, then reports two things to the host.
 * One is an overall flag that is true only for Status.Granted. The other is a fresh per-group
 * check of what is now granted.
 */
package cz.dorvezo.softphone.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Requests the permission groups its activity names, once, when first resumed, and reports the
 * outcome back. Group 0 = documents, 1 = photos and videos, 2 = camera. Shows no UI.
 */
public class PermissionsFragment extends Fragment {

    /**
     * Showing the system prompt pauses and resumes the fragment, so this flag stops a second
     * request. It is not saved in instance state, so a new fragment instance asks again.
     */
    private boolean mRequested = false;

    @Override
    public void onResume() {
        super.onResume();
        if (mRequested) {
            return;
        }
        mRequested = true;

        Context context = requireContext();
        // The host activity must implement PermissionFragmentInterface, or this cast throws
        // ClassCastException.
        PermissionFragmentInterface host = (PermissionFragmentInterface) requireActivity();
        int[] groups = host.requestPermissions();
        List<String> permissions = new ArrayList<>();
        if (groups != null) {
            for (int group : groups) {
                // Below Android 13, groups 0 and 1 both add READ_EXTERNAL_STORAGE, so the list can
                // hold that permission twice.
                permissions.addAll(Arrays.asList(getGroupPermissions(group)));
            }
        }
        // On Android 13, groups {0} map to no permissions, so the host hears at once: granted
        // true, results [PERMISSION_GRANTED]. Unknown group ids add nothing either.
        if (permissions.isEmpty()) {
            host.onPermissionResult(true, getGroupResults(context, groups));
            return;
        }
        // The callback may run later, posted to the main thread; it captures the context and
        // groups. Denied and DeniedPermanently both give false.
        Permission.fromStrings(permissions.toArray(new String[0])).request((permission, status) ->
                host.onPermissionResult(status == Permission.Status.Granted, getGroupResults(context, groups)));
    }

    private static String[] getGroupPermissions(int group) {
        // TIRAMISU is API 33, which split storage reads into per-media permissions.
        boolean mediaPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        switch (group) {
            case 0:
                // The document picker needs no permission from Android 13 on.
                return mediaPermissions ? new String[0] : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case 1:
                return mediaPermissions
                        ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                        : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case 2:
                return new String[]{Manifest.permission.CAMERA};
            default:
                return new String[0];
        }
    }

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED per group, in the order asked.
     */
    private static int[] getGroupResults(Context context, int[] groups) {
        // Null groups give an empty result array.
        int[] results = new int[groups == null ? 0 : groups.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
            // A group with no permissions, such as group 0 on Android 13 or an unknown id, stays
            // PERMISSION_GRANTED.
            for (String permission : getGroupPermissions(groups[i])) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    results[i] = PackageManager.PERMISSION_DENIED;
                }
            }
        }
        return results;
    }

    public interface PermissionFragmentInterface {
        /**
         * @return the permission group ids to request; null or empty when none are needed
         */
        int[] requestPermissions();

        /**
         * The results run parallel to the array from requestPermissions(); granted covers the
         * whole request.
         */
        void onPermissionResult(boolean granted, int[] results);
    }
}
