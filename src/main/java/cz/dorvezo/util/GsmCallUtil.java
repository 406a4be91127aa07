package cz.dorvezo.util;

import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;

public final class GsmCallUtil {
    private GsmCallUtil() {
    }

    /** Places a call to number through the system phone app (needs CALL_PHONE). */
    public static void dialGsm(String number) {
        AndroidUtil.getContext().startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
