/* Stand-in for Google Play services and the Maps SDK (not the real library): Play services always
 * report available, and the map only keeps its markers and camera; nothing is drawn. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		Dialog dialog = new Dialog(activity);
		dialog.setTitle("Google Play services: " + errorCode);
		return dialog;
	}
}
