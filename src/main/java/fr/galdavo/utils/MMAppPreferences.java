package fr.galdavo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved values (chosen ville, pseudo, likes, launch counter...), all kept as strings in
 * one private SharedPreferences file named "fr.galdavo.preferences".
 */
public class MMAppPreferences {

	private static final String kNomFichier = "fr.galdavo.preferences";

	private SharedPreferences preferences;

	public MMAppPreferences(Context context) {
		preferences = context.getSharedPreferences(kNomFichier, Context.MODE_PRIVATE);
	}

	/**
	 * null when the key was never saved, or was saved as null since.
	 */
	public String getVariable(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Written at once with commit(), so a read right after sees it. A null value removes the key.
	 */
	public void saveVariable(String key, String value) {
		if (value == null)
			preferences.edit().remove(key).commit();
		else
			preferences.edit().putString(key, value).commit();
	}
}
