// Stand-in for the old Android licence library's PreferenceObfuscator: SharedPreferences
// whose string values are kept obfuscated.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {

	private final SharedPreferences preferences;
	private final Obfuscator obfuscator;
	private SharedPreferences.Editor editor;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		preferences = sp;
		obfuscator = o;
	}

	public void putString(String key, String value) {
		if (editor == null)
			editor = preferences.edit();
		editor.putString(key, obfuscator.obfuscate(value));
	}

	// A missing or unreadable value gives defValue.
	public String getString(String key, String defValue) {
		String value = preferences.getString(key, null);
		if (value == null)
			return defValue;
		try {
			return obfuscator.unobfuscate(value);
		} catch (ValidationException e) {
			return defValue;
		}
	}

	public void commit() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
