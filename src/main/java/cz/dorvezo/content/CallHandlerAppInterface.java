/*
 * Gives the Android-side default behaviour that call handling asks of the app, while subclasses
 * supply message composition, the controlled call and the two Activity classes to launch. Most
 * alerts are long Toasts built from string resources. alertForcedDialing lets the user pick
 * between the call's account and the default account, with a three-second countdown that falls
 * back to the default, and both paths place the call through the GUI context's call handler. GSM
 * dialing first checks the CALL_PHONE permission and dials again once it is granted. The clipboard
 * and URL helpers use system services and report true.
 */
package cz.dorvezo.content;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

/**
 * Class extending this one is expected to provide functionality that is typically present inside the main part of an application or is
 * expected present there (typically Android Activities/Views and their interactions)
 */
public abstract class CallHandlerAppInterface {
	private static final Log LOG = new Log(CallHandlerAppInterface.class);

	/**
	 * Uses the application context, so an alert can be shown even when no Activity is in front.
	 */
	protected void showAlert(String s) {
		Toast.makeText(Application.instance(), s, Toast.LENGTH_LONG).show();
	}

	protected void showAlert(int resourceId) {
		showAlert(Application.instance().getResources().getText(resourceId).toString());
	}

	public void showMaxCallAlert(int maxCalls) {
		Context context = AndroidUtil.getContext();
		Toast.makeText(context, context.getString(R.string.max_call_limit, maxCalls), Toast.LENGTH_LONG).show();
	}

	public void showCallThroughAlert() {
		showAlert(R.string.alert_call_through);
	}

	public void showWebCallbackAlert() {
		showAlert(R.string.alert_web_callback);
	}

	public void showLocationFetchingAlert() {
		showAlert(R.string.alert_location_fetching);
	}

	public void updateLocationFetchingAlertForNoLocationFound() {
		showAlert(R.string.alert_location_fetching_failed);
	}

	/**
	 * Does nothing here, because the Toast-based alerts keep no handle that could be dismissed.
	 */
	public void dismissLocationFetchingAlert() {
	}

	public void showNoNetworkAlert() {
		showAlert(R.string.alert_no_network);
	}

	public void showMicrophoneAlert() {
		showAlert(R.string.alert_microphone);
	}

	public void showWiFiAlert(Event event) {
		showAlert(R.string.alert_wifi);
	}

	public void showRegistrationAlert() {
		showAlert(R.string.alert_registration);
	}

	public void showCustomAlert(String message) {
		showAlert(message);
	}

	public boolean isDialActionPresented() {
		return false;
	}

	public void alertForcedDialing(String callAccountID, CallEvent event, DialActionSet dialActionSet) {
		Context context = AndroidUtil.getContext();

		// AlertDialog needs an Activity context; with any other context the method returns without
		// placing a call on either account.
		if (!(context instanceof Activity)) {
			return;
    }
		// The "title" child of each account's XML labels the buttons: the call's account on the
		// positive button, the default account on the negative one.
		final Xml xml = Instance.Registration.getAccount(callAccountID).getXml();
		final String callTitle = xml.getChildValue("title");
		final String defaultAccountID = Instance.Registration.getDefaultAccountId();
		final String defaultTitle  = Instance.Registration.getDefaultAccount().getXml().getChildValue("title");
		// The initial message shows 3, matching the 3000 ms timer below, so the dialog opens with
		// the full countdown.
		final AlertDialog dialog =
				new AlertDialog.Builder(context).
						setTitle(R.string.dial_out_override).
						setMessage(context.getString(R.string.dial_out_override_msg, defaultTitle, String.valueOf(3))).
						setPositiveButton(callTitle, (dialogInterface, which) -> {
							initiateCallViaCallHandler(event, callAccountID, dialActionSet);
							dialogInterface.dismiss();
						}).
						setNegativeButton(defaultTitle, (dialogInterface, which) -> {
							initiateCallViaCallHandler(event, defaultAccountID, dialActionSet);
							dialogInterface.dismiss();
						}).create();
		// Ticks roughly every second. millisUntilFinished / 1000 uses integer division, so 2950 ms
		// shows "2" and 1980 ms shows "1". If no button is pressed, onFinish places the call on
		// the default account.
		CountDownTimer timer = new CountDownTimer(3000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				dialog.setMessage(context.getString(R.string.dial_out_override_msg, defaultTitle, String.valueOf(millisUntilFinished / 1000)));
			}

			@Override
			public void onFinish() {
				initiateCallViaCallHandler(event, defaultAccountID, dialActionSet);
				dialog.cancel();
			}
		}.start();
		// Either button dismisses the dialog, and this stops the timer, so onFinish cannot place a
		// second call on the default account after the user's choice.
		dialog.setOnDismissListener(di -> timer.cancel());
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	/**
	 * Looks up the account so that the dial action matching its type id is taken from the set.
	 */
	private void initiateCallViaCallHandler(CallEvent event, String accountId, DialActionSet dialActionSet) {
		AccountXml registrationAccount = Instance.Registration.getAccount(accountId);
		GuiContext.instance().getCallHandler().call(event, accountId, dialActionSet.dialActionForAccountType(registrationAccount.getTypeId()));
	}

	/**
	 * On success a fixed resource text is shown; on failure the caller's message is shown instead.
	 */
	public void alertWebCallbackComplete(String errorCode, boolean success, String message) {
		showAlert(success ? AndroidUtil.getString(R.string.alert_web_callback_complete) : message);
	}

	/**
	 * Shows the same completion text whatever success or message it is given.
	 */
	public void alertCallThroughComplete(String errorCode, boolean success, String date, String message) {
		showAlert(R.string.alert_call_through_complete);
	}

	public abstract void composeMessageTo(@NonNull CallEvent event);

	public abstract boolean composeMessage(@NonNull final MessageEvent event);

	public abstract void messageSendingComplete(@Nullable String messageId, boolean success);

	@Nullable
	public abstract CallEvent getControlledCall();

	public boolean isInTogetherConference() {
		return false;
	}

	public void handleCoupon(@NonNull String code, @NonNull String description) {
	}

	public void initiateCall(@NonNull CallEvent event, @NonNull Call.DesiredMedia desiredMedia) {
	}

	/**
	 * Stores the given action sheet config and launches the activity returned by getCallActionSheetConfigDialogActivity()
	 */
	public void presentDialActionSheet(CallActionSheetConfig callActionSheetConfig) {
		// Stored before the activity is started, so the config is already in place when that
		// activity runs.
		Application.instance().setCurrentActionSheetConfig(callActionSheetConfig);
		// FLAG_ACTIVITY_NEW_TASK is required when starting an Activity from the application
		// context rather than from an Activity.
		Application.instance().startActivity(new Intent(Application.instance(), getCallActionSheetConfigDialogActivity())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Implementation for class of Activity which should be launched when class implementing this interface would like to present dial action sheets for users to configure
	 */
	@NonNull
	protected abstract Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();

	/**
	 * Implementation for class of main (root) activity of application containing call views
	 */
	@NonNull
	protected abstract Class<? extends Activity> getCallActivity();

	/**
	 * Brings the main (root) activity containing call views to the front
	 */
	public void showCallWithId(@NonNull CallEvent event) {
		Application app = Application.instance();
		app.startActivity(new Intent(app, getCallActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	/**
	 * Whether it is possible to place GSM calls
	 */
	public boolean canPlaceGsmCalls() {
		// Only GSM and CDMA radios count. PHONE_TYPE_NONE, as on devices without telephony, and
		// PHONE_TYPE_SIP both give false.
		final int phoneType = ((TelephonyManager)Application.instance().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
		switch (phoneType) {
			case TelephonyManager.PHONE_TYPE_GSM:
			case TelephonyManager.PHONE_TYPE_CDMA:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Place GSM call (e.g. via system app)
	 */
	public final boolean dialGsm(@NonNull String cNumber, @NonNull String dialed) {
		return doDialGsm(cNumber);
	}

	/**
	 * Returns false whenever the permission is missing, even if the user grants it later. The call
	 * is then placed asynchronously by the recursive doDialGsm in the callback, whose result is
	 * discarded.
	 */
	protected boolean doDialGsm(String cNumber) {
		if (!AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE)) {
			Permission.fromStrings(Manifest.permission.CALL_PHONE).request((permissions, status) -> {
				if (status == Permission.Status.Granted) {
					doDialGsm(cNumber);
					return;
				}

				final AlertDialog.Builder dialog = new AlertDialog.Builder(AndroidUtil.getContext())
						.setTitle(R.string.gsm_permission_denied_title)
						.setMessage(R.string.gsm_permission_denied_message)
						.setCancelable(false)
						.setPositiveButton(R.string.dismiss, null);
				// The settings button is offered only after a permanent denial, since Android no
				// longer shows the permission prompt then and the setting must be changed by hand.
				if (status == Permission.Status.DeniedPermanently) {
					dialog.setNeutralButton(R.string.gsm_permission_denied_settings, Util::showAppSettings);
				}
				AlertDialog created = dialog.create();
				ViewUtil.setDialogShowListener(created);
				created.show();
			});
			return false;
		}

		GsmCallUtil.dialGsm(cNumber);
		return true;
	}

	/**
	 * copy phone number to system clipboard
	 */
	public boolean copyNumber(@NonNull String cNumber) {
		ClipboardManager clipboardManager = (ClipboardManager) AndroidUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is null; only the number text is placed on the clipboard.
		ClipData clip = ClipData.newPlainText(null, cNumber);
		clipboardManager.setPrimaryClip(clip);

		return true;
	}

	/**
	 * Intent to application capable of opening the link or http(s) url
	 */
	public boolean openUrl(@NonNull String url) {
		Context context = AndroidUtil.getContext();
		// Starts whichever app handles ACTION_VIEW for the parsed URI; the method reports true
		// without reporting how the launch went.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
