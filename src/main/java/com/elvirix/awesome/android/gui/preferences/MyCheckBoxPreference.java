/*
 * Checkbox preference that stores its value as the string "true" or "false" instead of a boolean,
 * and reads either stored form. onSetInitialValue picks the default, then the stored value.
 * setChecked keeps the base class from writing a boolean, writes the string itself, and tracks the
 * state in mChecked, which isChecked returns.
 */
package com.elvirix.awesome.android.gui.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.Log;

public class MyCheckBoxPreference extends CheckBoxPreference {

	private boolean mChecked;

	public MyCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// Default value may arrive as a Boolean or a String; anything else counts as false.
		boolean tmpValue = false;
		if (defaultValue != null) {
			if (defaultValue instanceof Boolean) {
				tmpValue = (Boolean) defaultValue;
			} else if (defaultValue instanceof String) {
				tmpValue = Boolean.parseBoolean((String) defaultValue);
			}
		}
		if (restore) {
			try {
				tmpValue = this.getPersistedBoolean(tmpValue);
			} catch (Exception pE) {
				// A value stored as a string makes the boolean read throw, so it is read and
				// parsed as a string.
				tmpValue = Boolean.parseBoolean(getPersistedString(tmpValue + ""));
			}
		}
		setChecked(tmpValue);
	}

	@Override
	public void setChecked(boolean checked) {
		// Persistence is off during the base call so that the base class writes no boolean value.
		setPersistent(false);
		super.setChecked(checked);
		setPersistent(true);
		// mChecked starts false, so an early setChecked(false) writes nothing.
		if(mChecked != checked) {
			mChecked = checked;
			try {
				persistString(String.valueOf(checked) + "");
			} catch (Exception pE) {
				Log.w(getKey(), "Could not save checkbox value, trying in old type.");
				// Falls back to writing the string directly through the editor.
				getSharedPreferences().edit().putString(getKey(), String.valueOf(checked) + "").commit();
			}
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}
}
