/* Stand-in for Google Play services' com.google.android.gms.location.places.Place (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A place of the stand-in's place list (stubs/gms/data/places.txt). */
public class Place {
    private final String mId;
    private final String mName;
    private final LatLng mLatLng;

    Place(String id, String name, LatLng latLng) {
        mId = id;
        mName = name;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public CharSequence getName() {
        return mName;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
