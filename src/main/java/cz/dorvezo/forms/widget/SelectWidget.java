package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.Setting;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice of one of "values" (shown as "titles") kept in the setting named by "key", whose
 * default is "default".
 */
public class SelectWidget {

	protected List<Json> mValues = new ArrayList<>();
	protected List<String> mTitles = new ArrayList<>();
	private final Setting mSetting;
	private Spinner mSpinner;
	private ArrayAdapter<String> mAdapter;

	/**
	 * Position last selected, by the user or by setSelectedValue(). The spinner reports
	 * programmatic selections too; those match it and are ignored.
	 */
	private int mSelectedPosition = -1;

	public SelectWidget(@Nullable Json.Dict data) {
		// A null data dict is treated as an empty one.
		final Json.Dict dict = data != null ? data : new Json.Dict();
		mSetting = new Setting(dict.getString("key"), dict.getString("default"));
		// Titles and values pair up by position; a missing list stays empty.
		if (dict.get("values") != null) {
			mValues.addAll(dict.get("values").asList());
		}
		if (dict.get("titles") != null) {
			for (Json title : dict.get("titles").asList()) {
				mTitles.add(title.asString());
			}
		}
	}

	/** The widget's view for a screen that shows it. */
	public View getView(@NonNull Activity activity) {
		return createView(activity);
	}

	protected View createView(@NonNull Activity activity) {
		mSpinner = new Spinner(activity);
		mAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, mTitles);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(mAdapter);
		// Runs before the listener is attached and records the position, so the listener's first
		// report for it is ignored.
		setSelectedValue();
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Skips the report for the selection setSelectedValue() made, so showing the
				// screen never writes the setting.
				if (position != mSelectedPosition) {
					mSelectedPosition = position;
					SelectWidget.this.onItemSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// A spinner with items always has a selection.
			}
		});
		return mSpinner;
	}

	/** Stores the value; the titles may have changed with it, so the spinner shows them anew. */
	protected void valueChanged(@NonNull Object newValue) {
		mSetting.set(Types.convertTo(newValue, String.class));
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	protected void onItemSelected(int position) {
		// Stores the value at the same position as the chosen title.
		valueChanged(mValues.get(position));
	}

	/** Selects the stored value's entry. */
	protected void setSelectedValue() {
		// An unmatched value shows position 0 without storing it, so the setting keeps its value
		// until the user picks.
		mSelectedPosition = getItemPositionByValue(getValue());
		mAdapter.notifyDataSetChanged();
		mSpinner.setSelection(mSelectedPosition);
	}

	/** The stored value. */
	protected Json getValue() {
		return new Json(mSetting.get());
	}

	/** The position of the value in mValues, the first entry if it has none. */
	protected int getItemPositionByValue(@Nullable Object value) {
		// indexOf gives -1 when absent; e.g. an unknown value maps to 0, as does any value when
		// there are no values.
		return Math.max(mValues.indexOf(value), 0);
	}
}
