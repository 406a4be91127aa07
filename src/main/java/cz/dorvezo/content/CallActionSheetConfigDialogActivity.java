package cz.dorvezo.content;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.util.ViewUtil;

/**
 * Lets the user pick how the current action sheet config's call is dialled; the pick places the call.
 */
public class CallActionSheetConfigDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The config is read, not cleared, so a later start shows the same choices again.
		final CallActionSheetConfig config = Application.instance().getCurrentActionSheetConfig();
		// Nothing to offer when started without a config, e.g. after the process was restarted.
		if (config == null) {
			finish();
			return;
		}
		// Copied once, so the dialog's items and the click handler's index refer to the same
		// order.
		final String[] actions = config.getDialActions().toArray(new String[0]);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dial_action_sheet_title)
				.setItems(actions, (d, which) -> {
					// which indexes actions; the call is placed before the activity finishes.
					GuiCallHandler.getInstance().call(config.getEvent(), config.getAccountId(), actions[which]);
					finish();
				})
				.setOnCancelListener(d -> finish())
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}
}
