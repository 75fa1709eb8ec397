/*
 * Wraps the app's default SharedPreferences. Writes go through the instance captured in the
 * constructor and are committed at once. The boolean read fetches the default preferences again
 * from the Context passed to it.
 */
package com.mirevik.chat.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 应用设置（默认SharedPreferences）的读写
 */
public class PreferenceUtils {

	private final SharedPreferences preferences;

	public PreferenceUtils(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPrefBoolean(String key, boolean defaultValue, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	public void setPrefBoolean(String key, boolean value) {
		// commit() writes synchronously and returns only once the write has finished.
		preferences.edit().putBoolean(key, value).commit();
	}

	public void setPrefString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
