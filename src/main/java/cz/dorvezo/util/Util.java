package cz.dorvezo.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;

public final class Util {
    private Util() {
    }

    /** Opens this app's page in the system settings; fits as a dialog button listener. */
    public static void showAppSettings(DialogInterface dialog, int which) {
        Context context = AndroidUtil.getContext();
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
