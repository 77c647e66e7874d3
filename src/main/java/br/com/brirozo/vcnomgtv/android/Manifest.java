/*
 * Declares the app's custom MAPS_RECEIVE permission name as a string constant.
 */
package br.com.brirozo.vcnomgtv.android;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "br.com.brirozo.vcnomgtv.android.permission.MAPS_RECEIVE";
    }
}
