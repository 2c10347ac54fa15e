/* Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
