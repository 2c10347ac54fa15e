/*
 * Supplies place predictions for typed text. The Filter's performFiltering runs getAutocomplete on
 * the filter's worker thread, which blocks on the Places query, and publishResults then swaps in
 * the new list on the UI thread. Predictions live in mResultList instead of ArrayAdapter's own
 * storage, which is why getCount and getItem are overridden. Each prediction is copied into a
 * PlaceAutocomplete with its place id and full text, and convertResultToString turns a chosen item
 * back into that text.
 */
package com.obsano.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Adapter that lists the place predictions of the Places API for the typed text.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete>
        implements Filterable {
    public static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();

    /**
     * The client, bounds and filter are passed unchanged to every query.
     */
    private final GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;
    /**
     * Never changed in place, only replaced by publishResults; it starts empty, so getCount is 0
     * before any query.
     */
    private List<PlaceAutocomplete> mResultList = new ArrayList<PlaceAutocomplete>();

    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
            LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // runs on the filter's worker thread, so the predictions are awaited here
                FilterResults results = new FilterResults();
                // A null constraint leaves count at 0, which publishResults treats as no result.
                if (constraint != null) {
                    List<PlaceAutocomplete> predictions = getAutocomplete(constraint);
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no results the old list is kept, but observers are told the data is
                // invalid.
                if (results != null && results.count > 0) {
                    mResultList = (List<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Values that are not predictions get the default conversion.
                return resultValue instanceof PlaceAutocomplete ?
                        ((PlaceAutocomplete) resultValue).description : super.convertResultToString(resultValue);
            }
        };
    }

    private List<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        List<PlaceAutocomplete> resultList = new ArrayList<PlaceAutocomplete>();
        // await blocks for up to 60 seconds, which is why it is called only from performFiltering,
        // off the main thread.
        AutocompletePredictionBuffer predictions = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await(60, TimeUnit.SECONDS);
        // A failed or timed-out status gives an empty list; the buffer is released on both paths.
        if (!predictions.getStatus().isSuccess()) {
            Log.e(TAG, "Error getting autocomplete predictions: " + predictions.getStatus().toString());
            predictions.release();
            return resultList;
        }
        for (AutocompletePrediction prediction : predictions) {
            // getFullText(null) returns the text without style spans.
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
        }
        // Released only after every prediction has been copied out.
        predictions.release();
        return resultList;
    }

    /**
     * One prediction: the place id and the text shown in the list.
     */
    public static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            // Used by ArrayAdapter as the row text, since getItem returns these objects.
            return description.toString();
        }
    }
}
