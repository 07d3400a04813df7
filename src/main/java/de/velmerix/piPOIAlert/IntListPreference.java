package de.velmerix.piPOIAlert;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose entry values are numeric strings and whose value is stored as an int,
 * so the code can read it with SharedPreferences.getInt.
 */
public class IntListPreference extends ListPreference
{
	public IntListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IntListPreference(Context context)
	{
		super(context);
	}

	@Override
	protected boolean persistString(String value)
	{
		if (value == null)
			return false;
		return persistInt(Integer.parseInt(value.trim()));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		// Nothing stored yet: the caller's default (the XML default value) is used.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey()))
			return defaultReturnValue;
		return String.valueOf(getPersistedInt(0));
	}
}
