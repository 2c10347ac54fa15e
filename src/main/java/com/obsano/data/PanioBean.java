package com.obsano.data;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obsano.util.Constants;
import com.obsano.util.PanioUtils;

import java.io.Serializable;

/**
 * Central bean to store the current state of the whole application.
 */
public class PanioBean implements Serializable {

    // ---------- Constants ----------

    private static final long serialVersionUID = -7972804412581125471L;

    // ---------- Members ----------

    public boolean isInitialized = false;

    // the Panoramio user
    private PanUser mUser = null;

    // the session Cookie
    private String mCookie = null;

    /**
     * The photo lists start empty rather than null, so callers can call size or isEmpty before
     * anything is loaded. Passing null to a setter removes that guarantee.
     */
    private PanPhotoList mPhotosAtPlaceList = new PanPhotoList();

    // the current tags for the selected place
    private PanTagList mCurrentTagList = null;

    // the current tag
    private String mCurrentTag = null;

    /**
     * The PanPhotoList of the current user.
     */
    private PanPhotoList mMyPhotoList = new PanPhotoList();

    /**
     * The PanPhotoList of the "my favorites" place.
     */
    private PanPhotoList mFavoritePhotoList = new PanPhotoList();

    /**
     * The current place.
     */
    private PanPlace mCurrentPlace = Constants.BERLIN;

    /**
     * The currently selected place.
     */
    private PanPlace mSelectedPlace = null;

    /**
     * The currently selected user.
     */
    private PanUser mSelectedUser = null;

    /**
     * The selected users PanPhotoList.
     */
    private PanPhotoList mSelectedUserPhotoList = new PanPhotoList();

    /**
     * To store the current Google Maps LatLngBounds.
     */
    private PanioLatLngBounds mCurrentLatLngBounds;

    /**
     * The current Panio navigation position.
     */
    private int mCurrentNavPosition = 0;

    // ---------- Properties ----------

    public PanPlace getSelectedPlace() { return mSelectedPlace; }
    public void setSelectedPlace(PanPlace place) { mSelectedPlace = place; }

    public PanUser getUser() { return mUser; }
    public void setUser(PanUser user) { mUser = user; }

    public String getCookie() { return mCookie; }
    public void setCookie(String cookie) { mCookie = cookie; }

    public PanPhotoList getPhotosAtPlaceList() { return mPhotosAtPlaceList; }
    public void setPhotosAtPlaceList(PanPhotoList photosAtPlaceList) {
        mPhotosAtPlaceList = photosAtPlaceList;
    }

    public PanPhotoList getSelectedUserPhotoList() { return mSelectedUserPhotoList; }
    public PanUser getSelectedUser() { return mSelectedUser; }
    public void setSelectedUser(PanUser selectedUser) { mSelectedUser = selectedUser; }
    public void setSelectedUserPhotoList(PanPhotoList panUserPhotoList) {
        mSelectedUserPhotoList = panUserPhotoList;
    }

    public PanTagList getCurrentTagList() {
        return mCurrentTagList;
    }
    public void setCurrentTagList(PanTagList mCurrentTagList) {
        this.mCurrentTagList = mCurrentTagList;
    }

    public String getCurrentTag() {
        return mCurrentTag;
    }
    public void setCurrentTag(String currentTag) {
        this.mCurrentTag = currentTag;
    }

    public PanPhotoList getMyPhotoList() { return mMyPhotoList; }
    public void setMyPhotoList(PanPhotoList mMyPhotoList) {
        this.mMyPhotoList = mMyPhotoList;
    }

    public PanPhotoList getFavoritePhotoList() { return mFavoritePhotoList; }
    public void setFavoritePhotoList(PanPhotoList favoritePhotoList) {
        this.mFavoritePhotoList = favoritePhotoList;
    }

    public PanPlace getCurrentPlace() { return mCurrentPlace; }
    public void setCurrentPlace(PanPlace currentPlace) { this.mCurrentPlace = currentPlace; }

    /**
     * The current place starts as Constants.BERLIN, so this returns null only after
     * setCurrentPlace(null). When the place is non-null, its location must be set.
     */
    public LatLng getCurrentLatLng() {
        return mCurrentPlace == null ? null :
            new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude());
    }

    public Location getCurrentLocation() {
        return mCurrentPlace == null ? null : mCurrentPlace.getLocation();
    }

    /**
     * A null location is ignored, and the current place stays as it was. Otherwise the current
     * place is replaced by a new one, and its name becomes the address of the location.
     */
    public void setCurrentLocation(Location location, Context context, boolean isIntentPlace) {
        // init a PanPlace instance for the current location
        if(location != null) {
            mCurrentPlace = new PanPlace();
            mCurrentPlace.setIntentPlace(isIntentPlace);
            mCurrentPlace.setLocation(location);

            // also set a north/east - south-west geo offset
            PanioUtils panioUtils = new PanioUtils();

            // This must run after setLocation, because getCurrentLatLng reads the new place's
            // location. Bounds are only computed when none exist yet, so a later location keeps
            // the earlier bounds. getCurrentLatLngBounds uses the same radius.
            if(mCurrentLatLngBounds == null) {
                mCurrentLatLngBounds =
                        new PanioLatLngBounds(
                                panioUtils.calculateLatLngBounds(getCurrentLatLng(),
                                        Constants.DEFAULT_RADIUS));
            }

            // set the place name to the address of the location
            mCurrentPlace.setName(panioUtils.getAddress(context, getCurrentLatLng(), false));
        }
    }

    /**
     * Computes the bounds lazily around the current LatLng using the same radius as
     * setCurrentLocation, then keeps them for later calls.
     */
    public LatLngBounds getCurrentLatLngBounds(Context context) {
        if(mCurrentLatLngBounds == null) {
            PanioUtils panioUtils = new PanioUtils();
            mCurrentLatLngBounds =
                    new PanioLatLngBounds(
                            panioUtils.calculateLatLngBounds(getCurrentLatLng(),
                                    Constants.DEFAULT_RADIUS));
        }
        return mCurrentLatLngBounds.getLatLngBounds();
    }
    /**
     * The current place must not be null. The bounds are replaced, but the place's location is not
     * moved.
     */
    public void setCurrentLatLngBounds(LatLngBounds latLngBounds, Context context) {
        mCurrentLatLngBounds = new PanioLatLngBounds(latLngBounds);

        // get an address for the center
        PanioUtils panioUtils = new PanioUtils();
        // The place name follows the center of the bounds, not the place's own location.
        mCurrentPlace.setName(panioUtils.getAddress(context, latLngBounds.getCenter(), false));
    }

    public int getCurrentNavPosition() {
        return mCurrentNavPosition;
    }

    public void setCurrentNavPosition(int currentNavPosition) {
        mCurrentNavPosition = currentNavPosition;
    }

    public boolean isCurrentNavPosition(int id) {
        return id == mCurrentNavPosition;
    }

}
