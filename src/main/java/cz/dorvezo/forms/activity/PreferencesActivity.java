/*
 * Builds the preferences screen at runtime. It reads the raw form text, parses it as a JSON list
 * and adds one widget view per entry to a vertical LinearLayout, which becomes the content view.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.widget.RecordingStorageWidget;
import cz.dorvezo.forms.widget.SelectWidget;
import cz.dorvezo.gui.R;

import java.util.Scanner;

/**
 * Shows the widgets of the preferences form (res/raw/preferences.json: a list of widget data,
 * each with a "type"), one below another.
 */
public class PreferencesActivity extends Activity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		for (Json item : Json.parse(readForm()).asList()) {
			final Json.Dict data = item.asDict();
			// An entry of type recordingStorage gets the dedicated widget; any other or missing
			// type falls back to SelectWidget.
			final SelectWidget widget = "recordingStorage".equals(data.getString("type"))
					? new RecordingStorageWidget(data)
					: new SelectWidget(data);
			container.addView(widget.getView(this));
		}
		setContentView(container);
	}

	private String readForm() {
		try (Scanner scanner = new Scanner(getResources().openRawResource(R.raw.preferences), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// resource as one token; an empty resource makes it throw NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}
}
