package cz.dorvezo.content;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.app.Application;

/**
 * A string setting kept in the app's "settings" SharedPreferences; reads give the default until set.
 */
public class Setting {
	private final String mName;
	private final String mDefaultValue;

	public Setting(String name, String defaultValue) {
		mName = name;
		mDefaultValue = defaultValue;
	}

	/** The preferences all settings live in. */
	public static SharedPreferences preferences() {
		// One file for every setting, so clearing it, as onReset does, removes them all.
		return Application.instance().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public String get() {
		return preferences().getString(mName, mDefaultValue);
	}

	public void set(String value) {
		// apply writes in the background, but a get right after it already sees the new value.
		preferences().edit().putString(mName, value).apply();
	}
}
