/* Stand-in for Google Play services' com.google.android.gms.location.places.PlaceBuffer (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer {
    private final List<Place> mPlaces;

    PlaceBuffer(List<Place> places) {
        mPlaces = places;
    }

    public Status getStatus() {
        return mPlaces.isEmpty() ? Status.FAILURE : Status.SUCCESS;
    }

    public int getCount() {
        return mPlaces.size();
    }

    public Place get(int index) {
        return mPlaces.get(index);
    }

    public void release() {
    }
}
