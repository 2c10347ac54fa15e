/* Stand-in for Google Play services' com.google.android.gms.location.places.Places (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The places service of the stand-in works on a small list of real places (name, latitude,
 * longitude) in stubs/gms/data/places.txt; a place's id is its line number.
 */
public class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private static List<Place> sPlaces;

    static synchronized List<Place> all() {
        if (sPlaces == null) {
            sPlaces = new ArrayList<Place>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        Places.class.getResourceAsStream("/gms/places.txt"), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split(";");
                    if (fields.length == 3) {
                        sPlaces.add(new Place(String.valueOf(sPlaces.size() + 1), fields[0],
                                new LatLng(Double.parseDouble(fields[1]), Double.parseDouble(fields[2]))));
                    }
                }
                reader.close();
            } catch (IOException e) {
                throw new IllegalStateException("places.txt can't be read", e);
            }
        }
        return sPlaces;
    }

    static Place byId(String id) {
        for (Place place : all()) {
            if (place.getId().equals(id)) {
                return place;
            }
        }
        return null;
    }

    public static class GeoDataApi {

        /**
         * The client is ignored and unknown ids are silently dropped, so the buffer's status
         * reports failure only when no id matched at all.
         */
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> places = new ArrayList<Place>();
            for (String id : placeIds) {
                Place place = byId(id);
                if (place != null) {
                    places.add(place);
                }
            }
            return new PendingResult<PlaceBuffer>(new PlaceBuffer(places));
        }

        /** The places whose name contains the query, nearest to the centre of the bounds first. */
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
                String query, LatLngBounds bounds, AutocompleteFilter filter) {
            String needle = query.trim().toLowerCase(Locale.ROOT);
            List<Place> matches = new ArrayList<Place>();
            for (Place place : all()) {
                if (place.getName().toString().toLowerCase(Locale.ROOT).contains(needle)) {
                    matches.add(place);
                }
            }
            if (bounds != null) {
                final LatLng center = bounds.getCenter();
                Collections.sort(matches, new Comparator<Place>() {
                    @Override
                    public int compare(Place a, Place b) {
                        return Double.compare(distance(center, a.getLatLng()), distance(center, b.getLatLng()));
                    }
                });
            }
            List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
            for (Place place : matches) {
                predictions.add(new AutocompletePrediction(place));
            }
            return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(predictions));
        }

        private static double distance(LatLng a, LatLng b) {
            double dLat = Math.toRadians(b.latitude - a.latitude);
            double dLng = Math.toRadians(b.longitude - a.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2));
            return Math.sqrt(dLat * dLat + dLng * dLng);
        }
    }
}
