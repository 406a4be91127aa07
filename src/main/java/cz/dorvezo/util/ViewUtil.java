/*
 * Gives an AlertDialog's buttons the app's default font once the dialog is shown.
 */
package cz.dorvezo.util;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Application;

public final class ViewUtil {
    private ViewUtil() {
    }

    /** When the dialog shows, its buttons get the app's default font. */
    public static void setDialogShowListener(AlertDialog dialog) {
        // This is done in the show listener because getButton has buttons to return only once the
        // dialog is created; it replaces any show listener set before.
        dialog.setOnShowListener(d -> {
            Typeface font = Application.instance().getDefaultFont();
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                // getButton returns null for a button the dialog does not have.
                if (button != null) {
                    button.setTypeface(font);
                }
            }
        });
    }
}
