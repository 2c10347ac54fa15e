/* Stand-in for Google Play services' com.google.android.gms.location.places.ui.PlacePicker (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The picker's intent carries the area it opens at (extra "latlng_bounds": south, west, north,
 * east); its result carries the picked place's id (extra "place_id"), and the picked area is that
 * view moved to the place.
 */
public class PlacePicker {
    public static final String EXTRA_BOUNDS = "latlng_bounds";
    public static final String EXTRA_PLACE_ID = "place_id";

    public static class IntentBuilder {
        private LatLngBounds mBounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            mBounds = bounds;
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
            if (mBounds != null) {
                intent.putExtra(EXTRA_BOUNDS, new double[]{mBounds.southwest.latitude, mBounds.southwest.longitude,
                        mBounds.northeast.latitude, mBounds.northeast.longitude});
            }
            return intent;
        }
    }

    public static Place getPlace(Context context, Intent data) {
        String id = data.getStringExtra(EXTRA_PLACE_ID);
        return id == null ? null : Places.GeoDataApi.getPlaceById(null, id).await().get(0);
    }

    public static LatLngBounds getLatLngBounds(Intent data) {
        double[] b = data.getDoubleArrayExtra(EXTRA_BOUNDS);
        Place place = getPlace(null, data);
        double halfLat = b == null ? 0.1 : (b[2] - b[0]) / 2;
        double halfLng = b == null ? 0.1 : (b[3] - b[1]) / 2;
        LatLng c = place != null ? place.getLatLng() : new LatLng((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
        return new LatLngBounds(new LatLng(c.latitude - halfLat, c.longitude - halfLng),
                new LatLng(c.latitude + halfLat, c.longitude + halfLng));
    }
}
