package com.obsano.data;

import android.annotation.SuppressLint;
import android.database.MatrixCursor;

import com.google.android.gms.maps.model.LatLng;
import com.obsano.util.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Capsules all available data for a place. Internally uses a LinkedHashMap<Integer, PanPhoto>.
 */
@SuppressLint("UseSparseArrays")
public class PanPhotoList implements Serializable {

    // ---------- Constants ----------

    private static final long serialVersionUID = 7649004706297485816L;

    @SuppressWarnings("unused")
    private static final String TAG = PanPhotoList.class.getSimpleName();

    // ---------- Members ----------

    // the panoramio photos, keyed by id in insertion order
    private LinkedHashMap<Integer, PanPhoto> mPhotoMap = new LinkedHashMap<Integer, PanPhoto>();

    // ---------- Calculated properties ----------

    // return map
    public LinkedHashMap<Integer, PanPhoto> getPhotoMap() { return mPhotoMap; }
    /**
     * The map is held by reference, not copied, so edits made through getPhotoMap or to the map
     * passed here show up in every conversion below.
     */
    public void setPhotoMap(LinkedHashMap<Integer, PanPhoto> photoMap) { mPhotoMap = photoMap; }

    /**
     * Converts the underlying LinkedHashMap into a PanPhoto[].
     *
     * @return The PanPhoto[].
     */
    public PanPhoto[] toArray() {
        // Array order follows the map's insertion order, so index i here matches index i in
        // toLatLngList and toArrayList. An empty map gives an empty array.
        PanPhoto[] photoArray = new PanPhoto[mPhotoMap.size()];
        int idx = 0;
        for(int key : mPhotoMap.keySet()) {
            photoArray[idx] = mPhotoMap.get(key);
            idx++;
        }
        return photoArray;
    }

    /**
     * Converts the underlying LinkedHashMap into a List<LatLng>.
     *
     * @return The List<LatLng>.
     */
    public List<LatLng> toLatLngList() {
        // Holds one position per photo, in the same order as toArray.
        List<LatLng> latLngArray = new ArrayList<LatLng>(mPhotoMap.size());
        for(int key : mPhotoMap.keySet()) {
            latLngArray.add(mPhotoMap.get(key).getPosition());
        }
        return latLngArray;
    }

    /**
     * Converts the underlying LinkedHashMap into a List<PanPhoto>.
     *
     * @return The List<PanPhoto>.
     */
    public List<PanPhoto> toArrayList() {
        List<PanPhoto> photoArrayList = new ArrayList<PanPhoto>(mPhotoMap.size());
        for(int key : mPhotoMap.keySet()) {
            photoArrayList.add(mPhotoMap.get(key));
        }
        return photoArrayList;
    }

    public int size() {
        return mPhotoMap.size();
    }

    public boolean isEmpty() {
        return mPhotoMap.isEmpty();
    }

    /**
     * The data is returned as a MatrixCursor with the columns
     * Constants.PANPHOTO_AllCOLUMNS.
     *
     * @return the underlying photo map as a MatrixCursor.
     */
    public MatrixCursor getMatrixCursor() {
        // MatrixCursor.addRow throws IllegalArgumentException unless each row has exactly as many
        // values as Constants.PANPHOTO_AllCOLUMNS has columns. Values are matched by position.
        MatrixCursor matrixCursor = new MatrixCursor(Constants.PANPHOTO_AllCOLUMNS);
        int idx = 0;
        for(int key : mPhotoMap.keySet()) {
            PanPhoto photo = mPhotoMap.get(key);
            // The first value is the running row index 0..n-1, not the photo id. The fifth and
            // sixth values are always 0.
            matrixCursor.addRow(new Object[]{
                    idx,
                    photo.getPhotoId(),
                    photo.getTitle(),
                    photo.getUserId(),
                    0,
                    0,
                    photo.getOwnerName(),
                    photo.getLatitude(),
                    photo.getLongitude(),
                    photo.getOrientation(),
                    photo.getPlaceId(),
                    photo.getPlaceName()
            });
            idx++;
        }
        // Positions the cursor on the first row so callers can read it without moving. For an
        // empty list this returns false and the cursor stays before the first row.
        matrixCursor.moveToFirst();
        return matrixCursor;
    }

}
