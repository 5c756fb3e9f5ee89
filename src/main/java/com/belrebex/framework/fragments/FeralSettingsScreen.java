/*
 * Preference fragment whose values live in native code rather than in shared preferences. onCreate
 * inflates preferenceXmlRes and collects its leaf preferences, becoming each one's change
 * listener. onStart, and the tab becoming visible, fetch all their values from native code in one
 * call. Each change is converted to a VariantData and held in pendingValues by key until onStop,
 * or the tab being hidden, sends them in one call. preferenceXmlRes must be set before onCreate;
 * left at 0, none of this runs.
 */
package com.belrebex.framework.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.ArrayMap;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.layoutComponents.HideablePreference;
import com.belrebex.framework.layoutComponents.SeekBarPreference;
import com.belrebex.rometw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeralSettingsScreen
		extends PreferenceFragment
		implements Preference.OnPreferenceChangeListener
{
	public Map<String, VariantData> pendingValues = new ArrayMap<>();
	public String localeKey;
	public int preferenceXmlRes;
	public List<Preference> preferences;

	public native static VariantData[] nativeGetPreferenceValues(String[] names, int[] types);
	public native static void nativeSetPreferenceValues(String[] names, VariantData[] values);
	
	public final void collectPreferences(PreferenceGroup root)
	{
		// A null root starts a fresh collection from the preference screen; recursive calls pass
		// their group and add to the same list.
		if (root == null)
		{
			preferences = new ArrayList<>();
			root = getPreferenceScreen();
		}
		
		int count = root.getPreferenceCount();
		for (int i = 0; i < count; i++)
		{
			Preference preference = root.getPreference(i);
			if (preference instanceof PreferenceGroup)
			{
				// Nested PreferenceScreens are not entered, so their preferences are never
				// collected, loaded or saved here.
				if (!(preference instanceof PreferenceScreen))
				{
					collectPreferences((PreferenceGroup)preference);
				}
			}
			else
			{
				if (preference instanceof HideablePreference)
				{
					HideablePreference hp = ((HideablePreference)preference);
					if (hp.hidden)
					{						
						// Removed from its own group. Stepping i and count back keeps the next
						// child from being skipped after the removal. Hidden preferences are
						// still collected below, so their values still load and save.
						root.removePreference(preference);
						i--;
						count--;
					}
				}

				String summary = (String)preference.getSummary();
				if (summary != null)
				{
					// Each line break becomes two, leaving a blank line between summary
					// paragraphs.
					preference.setSummary(summary.replace("\n", "\n\n"));
				}

				preference.setOnPreferenceChangeListener(this);
				preferences.add(preference);			
			}
		}
	}
	
	public final void loadValues()
	{
		// Any changes not yet saved are dropped before reloading.
		pendingValues.clear();
		
		int count = preferences.size();
		if (count > 0)
		{
			String[] names = new String[count];
			int[] types = new int[count];
			
			for (int i = 0; i < count; i++)
			{
				names[i] = preferences.get(i).getKey();
				types[i] = VariantData.TYPE_UNKNOWN;
			}

			// The result is read by index, so values[i] belongs to preferences.get(i); a null
			// array or a null entry leaves those preferences unchanged.
			VariantData[] values = FeralSettingsScreen.nativeGetPreferenceValues(names, types);
								
			if (values != null)
			{
				for (int i = 0; i < count; i++)
				{
					VariantData data = values[i];
					if (data != null)
					{
						Preference preference = preferences.get(i);
						
						if (preference instanceof TwoStatePreference)
						{
							boolean checked = (data.isValid() && data.getBoolean());
							((TwoStatePreference)preference).setChecked(checked);
						}
						else if (preference instanceof SeekBarPreference)
						{
							float value = (float)data.getFloat();
							((SeekBarPreference)preference).setValue(value);
						}
						else if (preference instanceof EditTextPreference)
						{
							((EditTextPreference)preference).setText(data.getString());
						}
						else if (preference instanceof ListPreference)
						{
							ListPreference lp = ((ListPreference)preference);

							String value;
								
							// Integers become their decimal string, so 2 selects entry value "2";
							// any other type falls back to the first entry value.
							switch (data.mType)
							{
								case VariantData.TYPE_INTEGER:
									value = Integer.toString(data.getInteger());
									break;
								case VariantData.TYPE_STRING:
									value = data.getString();
									break;
								default:
									value = (String)(lp.getEntryValues()[0]);
									break;
							}
							
							lp.setValue(value);
						}
					}
				}
			}
		}
	}
	
	public final void saveValues()
	{
		if (pendingValues.size() > 0) {
            // Both arrays come from views of the same unchanged map, so they iterate in the same
            // order and names[i] pairs with values[i].
            String[] names = pendingValues.keySet().toArray(new String[0]);
            VariantData[] values = pendingValues.values().toArray(new VariantData[0]);
			FeralSettingsScreen.nativeSetPreferenceValues(names, values);
		}
		pendingValues.clear();
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		VariantData value = null;

		// List values arrive as strings; those matching Utilities.integerPattern are stored as
		// integers, so "3" is sent as TYPE_INTEGER 3.
		if ((preference instanceof ListPreference) && (newValue instanceof String))
		{
			String sval = (String)newValue;
			if (!sval.isEmpty() && Utilities.integerPattern.matcher(sval).matches()) {
				newValue = Integer.parseInt(sval, 10);
			}
		}
		
		if (newValue instanceof Boolean)
		{
			// Booleans are sent as integers, 1 for true and 0 for false.
			value = new VariantData(VariantData.TYPE_INTEGER);
			value.mInt = (((Boolean)newValue) ? 1 : 0);
		}
		else if (newValue instanceof Integer)
		{
			value = new VariantData(VariantData.TYPE_INTEGER);
			value.mInt = (Integer)newValue;
		}
		else if (newValue instanceof Float)
		{
			value = new VariantData(VariantData.TYPE_FLOAT);
			value.mFloat = (Float)newValue;
		}
		else if (newValue instanceof String)
		{
			value = new VariantData(VariantData.TYPE_STRING);
			value.mString = (String)newValue;
			
			// A language change also updates the activity's locale at once, besides being queued.
			if(preference.getKey().equals(localeKey))
			{
				FeralGameActivity activity = ((FeralGameActivity)getActivity());
				if(activity != null)
				{
					activity.setCurrentLocale(value.getString());
				}				
			} else if (preference.getKey().equals("CommandLineText") && newValue.equals("feralinternal")) {
				// Setting CommandLineText to that exact word also stores a true flag of the same
				// name in the default shared preferences.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((FeralGameActivity)getActivity());
				prefs.edit().putBoolean("feralinternal", true).apply();
			}
		}
		
		if (value != null)
		{
			// A later change to the same key replaces the earlier one before saving.
			pendingValues.put(preference.getKey(), value);
		}
		else
		{
			// Other value types are not queued; a null newValue makes getClass throw
			// NullPointerException.
			newValue.getClass();
		}
		
		// Returning true lets the preference keep the new value on screen.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (preferenceXmlRes != 0)
		{
			addPreferencesFromResource(preferenceXmlRes);
			collectPreferences(null);
		}
		
		localeKey = getActivity().getResources().getString(R.string.PreferenceLanguage);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (preferenceXmlRes != 0)
		{
			loadValues();
		}
	}

	@Override
	public void onStop() {
		if (preferenceXmlRes != 0)
		{
			saveValues();
		}
		super.onStop();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Only acts once resumed: showing the tab reloads values, and hiding it sends pending
		// changes.
		if (isResumed() && preferenceXmlRes != 0) {
			if (isVisibleToUser) {
				loadValues();
			} else {
				saveValues();
			}
		}
	}
}
