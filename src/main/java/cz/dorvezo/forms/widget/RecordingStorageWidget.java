/*
 * Drives a select preference for where call recordings are stored, and its "custom" entry opens a
 * dialog that asks for a directory path. The entry at mCustomItemIndex holds either the literal
 * "custom" or a saved path with a "custom path" title. The constructor and setCustomPath swap the
 * path in, and choosing any other entry swaps "custom" back. The "external" and "internal" choices
 * are saved wrapped as "%recording(...)%" and unwrapped again when the selected position is looked
 * up. mPreviousValue lets a rejected or cancelled path dialog restore the earlier choice.
 */
package cz.dorvezo.forms.widget;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

public class RecordingStorageWidget extends SelectWidget {

	/**
	 * Position of the entry whose value is "custom"; it stays 0 if no entry matches.
	 */
	private int mCustomItemIndex;
	/**
	 * Set in createView; onItemSelected builds its dialog on it, so the view must be created
	 * before any item is selected.
	 */
	private PreferencesActivity mPreferencesActivity;

	/**
	 * Choice to restore when the path dialog is cancelled or the path is rejected; updated on view
	 * creation and on each valueChanged.
	 */
	private Object mPreviousValue;

	public RecordingStorageWidget(@Nullable Json.Dict data) {
		super(data);
		String customPath = GuiContext.instance().recordingStorage.get();

		// Scans every entry; if several are "custom", the last one's index is kept.
		for (int i = 0; i < mValues.size(); i++) {
			if (mValues.get(i).asString().equalsIgnoreCase("custom")) {
				mCustomItemIndex = i;
				// A stored value not starting with "%" is taken to be a custom path. That path
				// replaces the "custom" entry so it shows as selected with its title. Values like
				// "%recording(internal)%", or no stored value, leave the entry unchanged.
				if (customPath != null && !customPath.startsWith("%")) {
					mValues.remove(mCustomItemIndex);
					mValues.add(mCustomItemIndex, new Json(GuiContext.instance().recordingStorage.get()));
					mTitles.remove(mCustomItemIndex);
					mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom_path, customPath));
				}
			}
		}
	}

	@Override
	protected View createView(@NonNull Activity activity) {
		// The host must be a PreferencesActivity, otherwise this cast throws ClassCastException.
		mPreferencesActivity = (PreferencesActivity) activity;
		mPreviousValue = getValue();
		return super.createView(activity);
	}

	@Override
	protected void valueChanged(@NonNull Object newValue) {
		// For example "internal" becomes "%recording(internal)%", while a custom path such as
		// "/sdcard/Rec" passes through unchanged.
		String value = Types.convertTo(newValue, String.class);

		if ("external".equals(value) || "internal".equals(value)) {
			value = "%recording(" + value + ")%";
		}

		super.valueChanged(value);
		// Keeps the unwrapped value, so restoring it later goes through the wrapping above again.
		mPreviousValue = newValue;
	}

	@Override
	protected void onItemSelected(int position) {
		if (mCustomItemIndex == position) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mPreferencesActivity);

			final EditText editText = new EditText(mPreferencesActivity);
			editText.setTypeface(Application.instance().getDefaultFont());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(Units.dp(10), Units.dp(10), Units.dp(10), Units.dp(10));
			editText.setLayoutParams(params);
			editText.setMaxLines(1);
			editText.setSingleLine();
			// The prefilled text is built from a format string using the public Music directory
			// and the app name, and the user can edit it.
			File hintFile = new File(AndroidUtil.getString(R.string.custom_path_hint,
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
							AndroidUtil.getString(R.string.app_name)));
			editText.setText(hintFile.getAbsolutePath());
			builder.setView(editText);

			builder.setPositiveButton(R.string.ok, (dialog, which) -> {
						String enteredText = editText.getText().toString();
						File file = new File(enteredText);
						// The entered path must already exist and be writable. Otherwise a Toast
						// is shown and both the stored value and the list selection go back to
						// mPreviousValue.
						if (!file.exists() || !file.canWrite()) {
							Toast.makeText(mPreferencesActivity, R.string.invalid_recording_storage_path, Toast.LENGTH_SHORT).show();
							valueChanged(mPreviousValue);
							setSelectedValue();
						} else {
							setCustomPath(enteredText);
						}
					});
			builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
						dialog.cancel();
						valueChanged(mPreviousValue);
						setSelectedValue();
					});
			builder.setTitle(R.string.enter_path);
			AlertDialog alertDialog = builder.create();
			ViewUtil.setDialogShowListener(alertDialog);
			alertDialog.show();
		} else {
			// Picking any other entry turns the custom slot back into a plain "custom" item before
			// the base class handles the selection.
			mValues.remove(mCustomItemIndex);
			mValues.add(mCustomItemIndex, new Json("custom"));
			mTitles.remove(mCustomItemIndex);
			mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom));
			super.onItemSelected(position);
		}
	}

	private void setCustomPath(String path) {
		// The path is saved first, then put into the entry so that getItemPositionByValue can find
		// it. valueChanged passes it on unwrapped because it is neither "external" nor "internal".
		GuiContext.instance().recordingStorage.set(path);
		mValues.remove(mCustomItemIndex);
		mValues.add(mCustomItemIndex, new Json(path));
		mTitles.remove(mCustomItemIndex);
		mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom_path, GuiContext.instance().recordingStorage.get()));
		valueChanged(path);
	}

	@Override
	protected int getItemPositionByValue(@Nullable Object value) {
		String valueString = Types.convertTo(value, String.class);

		// Maps the wrapped stored values "%recording(external)%" and "%recording(internal)%" back to
		// the bare list values. A custom path is matched as it is.
		if ("%recording(external)%".equals(valueString)) {
			valueString = "external";
		} else if ("%recording(internal)%".equals(valueString)) {
			valueString = "internal";
		}
		// mValues holds Json items, so the string is wrapped in Json before it is compared.
		return super.getItemPositionByValue(new Json(valueString));
	}
}
