/* Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps;

/** The stand-in map draws no controls, so these settings only keep their values. */
public final class UiSettings {
    private boolean mMapToolbarEnabled = true;
    private boolean mCompassEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
