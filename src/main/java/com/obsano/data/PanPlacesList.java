package com.obsano.data;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class PanPlacesList implements Serializable {

    // ---------- Constants ----------

    private static final long serialVersionUID = -2908248117902575885L;

    public static final String TAG = PanPlacesList.class.getSimpleName();

    // ---------- Members ----------

    // the panoramio places
    private Map<Integer, PanPlace> placesMap = new HashMap<Integer, PanPlace>();

    // ---------- Properties ----------

    public Map<Integer, PanPlace> getPlacesMap() {
        return placesMap;
    }
    /**
     * The map is kept by reference, and getMapAsArray relies on its keys.
     */
    public void setPlacesMap(Map<Integer, PanPlace> placesMap) {
        this.placesMap = placesMap;
    }

    // ---------- Calculated properties ----------

    /**
     * Converts the underlying HashMap into a PanPlace[]. It is assumed that the ID is
     * the same as the array index.
     *
     * @return The PanPlace[].
     */
    public PanPlace[] getMapAsArray() {
        // The keys must be exactly 0..size-1. Any key outside that range throws
        // ArrayIndexOutOfBoundsException.
        PanPlace[] placeArray = new PanPlace[placesMap.size()];
        for(int idx: placesMap.keySet()) {
            PanPlace place = placesMap.get(idx);
            placeArray[idx] = place;
        }
        return placeArray;
    }

}
