/* Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps;

/** The stand-in map draws no controls, so these settings change nothing. */
public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
