/* Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
