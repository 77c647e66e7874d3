/* Stand-in for Google Play services and the Maps SDK (not the real library): Play services always
 * report available, and the map only keeps its markers and camera; nothing is drawn. */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
