/*
 * Wraps one private preferences file named by PREFS, with string and boolean get and put and a
 * list of poll ids kept as one comma-joined string. putEnqueteIdList writes under whatever key it
 * is given, but getEnqueteIdList always reads Constants.KEY_ENQUETES_RESPONDIDAS, so a list
 * written under that key is the only one that can be read back.
 */
package br.com.brirozo.vcnomgtv.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Reads and writes the user's profile and the answered poll ids in the app's preferences. The
 * ids are kept as one string joined by SEPARATOR.
 */
public final class SharedPreferencesUtil {

	private static final String PREFS = "VcNoMGTV";
	private static final String SEPARATOR = ",";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit() writes synchronously and blocks the calling thread until the file is saved.
		prefs(context).edit().putString(key, value).commit();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static ArrayList<String> getEnqueteIdList(Context context) {
		ArrayList<String> ids = new ArrayList<String>();
		// An unset value yields "", which splits into one empty token that the isEmpty check
		// drops, so no ids gives an empty list; "101,103" gives [101, 103].
		for (String id : getString(context, Constants.KEY_ENQUETES_RESPONDIDAS, "").split(SEPARATOR)) {
			if (!id.isEmpty()) ids.add(id);
		}
		return ids;
	}

	public static void putEnqueteIdList(Context context, String key, ArrayList<String> ids) {
		putString(context, key, TextUtils.join(SEPARATOR, ids));
	}
}
