/*
 * Robolectric tests for the recording-storage spinner on the preferences screen, read back through
 * the recordingStorage value of GuiContext. Each test builds PreferencesActivity, changes the
 * spinner, idles the main looper so the selection handling runs, and then checks the stored value
 * and the selected item. Position 1 stores the external token at once. Position 2 opens a dialog
 * with a path field, whose OK or Cancel decides what is kept. Building a fresh activity shows
 * whether the choice is restored from storage rather than held only by the old view.
 */
package cz.dorvezo.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordingStorageWidgetTest {
    /**
     * Stored value expected after position 1 is picked, compared as the literal string.
     */
    private static final String EXTERNAL = "%recording(external)%";

    /**
     * Each call builds a new activity, so a second call checks what the screen restores from
     * storage; the cast relies on the spinner being the first child of the first child of the
     * content view.
     */
    private static Spinner open() {
        final ViewGroup content = Robolectric.buildActivity(PreferencesActivity.class).setup().get().findViewById(android.R.id.content);
        return (Spinner) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Selection listeners may post work to the main looper; idling runs it before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String stored() {
        return GuiContext.instance().recordingStorage.get();
    }

    /**
     * Depth-first search that returns the first EditText found, or null; the loop condition also
     * ends at once for any view that is not a ViewGroup.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks Custom, enters the path (if any) and presses the button; returns the prefilled text. */
    private static String custom(Spinner spinner, String path, int button) {
        // Position 2 is the Custom entry, and its dialog becomes the latest dialog that the shadow
        // tracks.
        pick(spinner, 2);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final EditText edit = find(dialog.getWindow().getDecorView());
        // Read before setText replaces it, so the caller can check what the dialog offered.
        final String prefilled = edit.getText().toString();
        edit.setText(path);
        dialog.getButton(button).performClick();
        // Lets the click's handling finish, including storing the path or showing a toast, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return prefilled;
    }

    @Test
    public void pickExternal() {
        pick(open(), 1);
        assertEquals(EXTERNAL, stored());
        assertEquals(1, open().getSelectedItemPosition());
    }

    @Test
    public void validCustomPath() {
        // The app cache directory exists under Robolectric, so it serves as a folder the widget
        // accepts.
        final String path = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
        final Spinner spinner = open();
        // With nothing stored yet, the dialog is prefilled with the public music directory, "/",
        // and the app name.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/"
                + RuntimeEnvironment.getApplication().getString(R.string.app_name),
                custom(spinner, path, DialogInterface.BUTTON_POSITIVE));
        assertEquals(path, stored());
        // A custom choice is labelled "Custom (path)", both on the live spinner and after a
        // rebuild.
        assertEquals("Custom (" + path + ")", spinner.getSelectedItem());
        assertEquals("Custom (" + path + ")", open().getSelectedItem());
    }

    @Test
    public void rejectedPathAndCancelRestore() {
        // Stored before the screen is built, so the spinner starts at position 1.
        GuiContext.instance().recordingStorage.set(EXTERNAL);
        final Spinner spinner = open();
        assertEquals(1, spinner.getSelectedItemPosition());
        // OK with a missing folder is rejected and Cancel discards the entry; both must leave
        // storage and selection on external.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            custom(spinner, "/no/such/dir", button);
            assertEquals(EXTERNAL, stored());
            assertEquals(1, spinner.getSelectedItemPosition());
        }
        // Only the rejected OK shows a toast; cancelling shows none, so exactly one toast in
        // total.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("This folder cannot be used for recordings.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, open().getSelectedItemPosition());
    }
}
