/* Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps.model;

import android.widget.TextView;

/** A marker of the stand-in map is a label on the map view: its title, shown by showInfoWindow. */
public final class Marker {
    private final MarkerOptions mOptions;
    private final TextView mLabel;

    public Marker(MarkerOptions options, TextView label) {
        mOptions = options;
        mLabel = label;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public void showInfoWindow() {
        mLabel.setText(getTitle());
    }
}
