/* Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePredictionBuffer (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {
    private final List<AutocompletePrediction> mPredictions;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        mPredictions = predictions;
    }

    public Status getStatus() {
        return Status.SUCCESS;
    }

    public int getCount() {
        return mPredictions.size();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return mPredictions.iterator();
    }

    public void release() {
    }
}
