/*
 * Fills the hooks of the shared call UI interface for this app. Texting opens any app that handles
 * an "smsto:" link, started from the application context. The controlled call is the engine's
 * current call, and the Together conference state comes from the GuiCallHandler singleton.
 */
package cz.dorvezo.softphone.call;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.HomeActivity;

/**
 * The app's call UI: calls show in the home activity, messages are written in the system messaging app.
 */
public class AppCallHandlerInterface extends CallHandlerAppInterface {

    @Override
    public void composeMessageTo(@NonNull CallEvent event) {
        // No text is passed, so the composer opens with an empty body addressed to the call's
        // remote number.
        startMessaging(event.getRemoteNumber(), null);
    }

    @Override
    public boolean composeMessage(@NonNull MessageEvent event) {
        startMessaging(event.getRemoteNumber(), event.getText());
        return true;
    }

    private void startMessaging(String number, @Nullable String text) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity; fromParts gives a link such as "smsto:+420123".
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (text != null) {
            // Messaging apps read "sms_body" to fill in the message text.
            intent.putExtra("sms_body", text);
        }
        Application.instance().startActivity(intent);
    }

    @Override
    public void messageSendingComplete(@Nullable String messageId, boolean success) {
        // Only a failure is shown to the user; the messageId is not used.
        if (!success) {
            showAlert(R.string.message_sending_failed);
        }
    }

    @Nullable
    @Override
    public CallEvent getControlledCall() {
        // May be null when the engine has no current call.
        return Instance.Calls.getCurrent();
    }

    @Override
    public boolean isInTogetherConference() {
        return GuiCallHandler.getInstance().isInTogetherConference();
    }

    @NonNull
    @Override
    protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
        return CallActionSheetConfigDialogActivity.class;
    }

    @NonNull
    @Override
    protected Class<? extends Activity> getCallActivity() {
        return HomeActivity.class;
    }
}
