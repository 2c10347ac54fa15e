/* Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final Place mPlace;

    AutocompletePrediction(Place place) {
        mPlace = place;
    }

    public String getPlaceId() {
        return mPlace.getId();
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return mPlace.getName();
    }
}
