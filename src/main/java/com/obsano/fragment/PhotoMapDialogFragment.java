/*
 * Shows a dialog with a hybrid map centred on one location and a titled marker, plus a button that
 * hands the coordinates to an app that handles geo URIs. The caller sets the coordinates, marker
 * title and dialog title through the setters before the dialog is created; after recreation they
 * come back from the saved instance state. onCreateDialog builds the MapView, whose getMapAsync
 * leads to onMapReady, which registers onMapLoaded, where the marker is added. The fragment's
 * resume, pause, destroy and low-memory callbacks are passed on to the MapView so the map follows
 * the dialog's lifecycle.
 */
package com.obsano.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obsano.R;

/**
 * Class: PhotoMapDialogFragment
 * <p>
 * Diese Klasse realisiert einen Dialog, der einen Ort als Marker auf einer Karte zeigt
 * und eine Navigation dorthin starten kann
 * <p>
 */
public class PhotoMapDialogFragment extends PanioDialogFragment implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {
    public static final String TAG = PhotoMapDialogFragment.class.getSimpleName();
    private static final String STATE_LATITUDE = "latitude";
    private static final String STATE_DIALOG_TITLE = "dialogTitle";
    private static final String STATE_LONGITUDE = "longitude";
    private static final String STATE_TITLE = "title";

    private String mMarkerTitle;
    private String mDialogTitle;
    /**
     * Must be non-null before onCreateDialog, because prepareMapView centres the camera on it and
     * onMapLoaded places the marker there.
     */
    private LatLng mMarkerLatLng;
    /**
     * Stays null until onMapReady delivers the map.
     */
    private GoogleMap mGoogleMap;
    private MapView mMapView;

    private LinearLayout mRootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        mRootView =
                (LinearLayout) inflater.inflate(R.layout.fragment_photo_map_dialog, null, false);

        // Restoring comes before prepareMapView and setTitle, so after recreation the camera and
        // title use the saved values and not empty fields.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        prepareMapView(savedInstanceState);

        builder.setTitle(mDialogTitle);

        builder.setView(mRootView)
               .setPositiveButton(R.string.action_navigate, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Closes nothing itself; the AlertDialog button dismisses the dialog after
                       // this listener runs.
                       startNavigation();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       PhotoMapDialogFragment.this.getDialog().cancel();
                   }
               });

        return builder.create();
    }

    private void startNavigation() {
        // For latitude 48.1 and longitude 11.5 this builds "geo:48.1,11.5?q=48.1,11.5", where the
        // q part asks the receiving app to show that point as a search result.
        Intent intent = new Intent(
                android.content.Intent.ACTION_VIEW,
                Uri.parse(
                        "geo:" + mMarkerLatLng.latitude + "," + mMarkerLatLng.longitude + "?q=" +
                                mMarkerLatLng.latitude + "," + mMarkerLatLng.longitude
                )
        );
        // Starts the navigation app in its own task, apart from this app's back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void prepareMapView(Bundle savedInstanceState) {

        GoogleMapOptions options = new GoogleMapOptions();

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600);

        // Zoom level 12 frames roughly a city around the marker; the camera is set here in the
        // options, before the map exists.
        options.mapType(GoogleMap.MAP_TYPE_HYBRID).compassEnabled(true).mapToolbarEnabled(false)
               .camera(CameraPosition.fromLatLngZoom(mMarkerLatLng, 12));

        mMapView = new MapView(getActivity(), options);
        mMapView.setLayoutParams(layoutParams);
        // The MapView must get onCreate before getMapAsync, and gets the dialog's saved state so
        // it can restore its own.
        mMapView.onCreate(savedInstanceState);
        // Returns at once; onMapReady is called later on the main thread.
        mMapView.getMapAsync(this);

        mRootView.addView(mMapView);

        MapsInitializer.initialize(getActivity());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        mGoogleMap.setOnMapLoadedCallback(this);

        // Only the button is enabled here; it appears only if the my-location layer is also turned
        // on.
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    private void init(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onMapLoaded() {

        // Runs only after the map has finished loading, so the marker and its info window show on
        // a rendered map.
        MarkerOptions markerOptions =
                new MarkerOptions().position(mMarkerLatLng).title(mMarkerTitle).alpha(0.85f)
                                   .visible(true);

        Marker marker = mGoogleMap.addMarker(markerOptions);
        marker.showInfoWindow();

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(final Marker marker) {

                // Returning true consumes the click, so the map neither recentres on the marker
                // nor toggles its info window.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putDouble(STATE_LATITUDE, mMarkerLatLng.latitude);
        outState.putDouble(STATE_LONGITUDE, mMarkerLatLng.longitude);

        outState.putString(STATE_TITLE, mMarkerTitle);
        outState.putString(STATE_DIALOG_TITLE, mDialogTitle);
    }

    /**
     * Restore all data in this fragment from last saved Instance
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {

        // A missing key yields 0.0, which would put the marker at latitude 0, longitude 0.
        mMarkerLatLng = new LatLng(savedInstanceState.getDouble(STATE_LATITUDE), savedInstanceState.getDouble(STATE_LONGITUDE));

        mMarkerTitle = savedInstanceState.getString(STATE_TITLE);

        mDialogTitle = savedInstanceState.getString(STATE_DIALOG_TITLE);
    }

    /**
     * These setters have an effect only when called before the dialog is shown; the map and title
     * are built once in onCreateDialog.
     */
    public void setMarkerTitle(String title) {
        mMarkerTitle = title;
    }

    public void setMarkerLatLng(LatLng latLng) {
        mMarkerLatLng = latLng;
    }

    public String getDialogTitle() {
        return mDialogTitle;
    }

    public void setDialogTitle(String mDialogTitle) {
        this.mDialogTitle = mDialogTitle;
    }
}
