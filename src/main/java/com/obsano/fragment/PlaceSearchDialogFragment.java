/*
 * Shows a dialog with a place-search box above a map, and on OK passes the centre and extent of
 * the visible map area to MainActivity.showPhotosForNewPlace. onCreateDialog reads the starting
 * bounds, and init wires the autocomplete and restores the zoom. prepareMapView then builds the
 * MapView, whose getMapAsync leads to onMapReady and then onMapLoaded, which fits the camera to
 * the bounds and starts tracking camera moves. Choosing a suggestion fetches that place's details
 * and moves the camera there. mLatLngBounds, mCenter and mZoom are shared state, rewritten on each
 * camera move and read by the OK handler, the radius label and the initial camera.
 */
package com.obsano.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obsano.R;
import com.obsano.activity.MainActivity;
import com.obsano.adapter.PlaceAutocompleteAdapter;
import com.obsano.data.PanPlace;
import com.obsano.util.Constants;

/**
 * Acts as both the getMapAsync callback and the map-loaded callback, so the map is set up in two
 * steps: onMapReady stores the map, then onMapLoaded moves it.
 */
public class PlaceSearchDialogFragment extends PanioDialogFragment implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {

	public static final String TAG = PlaceSearchDialogFragment.class.getSimpleName();
	/**
	 * Only the zoom is saved; the bounds are read again from the bean on each creation, and
	 * mCenter starts null.
	 */
	private static final String STATE_ZOOM = "zoom";

	private View mRootView;
	private AutoCompleteTextView mAutocompleteView;
	private PlaceAutocompleteAdapter mAdapter;
	private LinearLayout mMapsRootView;
	private TextView mRadius;
	private MapView mMapView;
	/**
	 * Visible map area, rewritten on every camera change; the OK handler, the radius label and the
	 * circle all take their centre or size from it.
	 */
	private LatLngBounds mLatLngBounds;
	/**
	 * Null until the first camera change or place selection; while null, the bounds centre is used
	 * instead.
	 */
	private LatLng mCenter;
	private GoogleMap mGoogleMap;
	private Marker mMarker;
	/**
	 * Stays 0 unless setZoom or saved state sets it, and it shapes only the starting camera, since
	 * onMapLoaded refits the view to the bounds.
	 */
	private float mZoom;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// A null parent is passed because the AlertDialog supplies the container once setView is
		// called.
		mRootView = inflater.inflate(R.layout.fragment_place_search_dialog, null, false);
		// This must come before init, which biases the autocomplete to these bounds, and before
		// prepareMapView, because the initial camera falls back to their centre while mCenter is
		// null.
		mLatLngBounds = getPanioBean().getCurrentLatLngBounds(getActivity());
		// It restores mZoom from saved state so prepareMapView can use it for the initial camera.
		init(savedInstanceState);

		mMapsRootView = (LinearLayout) mRootView.findViewById(R.id.map_root);
		mRadius = (TextView) mRootView.findViewById(R.id.radius);

		builder.setView(mRootView)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				onResult();
			}
		})
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				close();
			}
		});

		AlertDialog dialog = builder.create();

		// Must follow the map_root lookup, because the MapView is added to mMapsRootView.
		prepareMapView(savedInstanceState);

		return dialog;
	}

	/**
	 * Turns the bounds centre into string coordinates, so bounds from (10, 20) to (12, 24) give
	 * latitude "11.0" and longitude "22.0", named by reverse lookup.
	 */
	private void onResult() {
		// This re-reads the visible region at the moment OK is pressed, so the result matches what
		// is on screen. It needs mGoogleMap, which only onMapReady assigns; until then the bounds
		// the map starts from stand.
		if (mGoogleMap != null) {
			mLatLngBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
		}

		PanPlace place = new PanPlace();
		place.setLatitude(String.valueOf(mLatLngBounds.getCenter().latitude));
		place.setLongitude(String.valueOf(mLatLngBounds.getCenter().longitude));
		place.setName(getUtils().getAddress(getActivity(), mLatLngBounds.getCenter(), false));

		((MainActivity) getActivity()).showPhotosForNewPlace(place, mLatLngBounds);
		close();
	}

	private void prepareMapView(Bundle savedInstanceState) {

		GoogleMapOptions mapOptions = new GoogleMapOptions();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
		mapOptions.ambientEnabled(true);
		mapOptions.mapToolbarEnabled(false);
		mapOptions.compassEnabled(true);
		// Starts at mCenter, or at the bounds centre when it is null, at mZoom; with no saved or
		// set zoom this is zoom 0 until onMapLoaded refits.
		mapOptions.camera(CameraPosition.fromLatLngZoom(mCenter == null ? mLatLngBounds.getCenter() : mCenter, mZoom));

		mMapView = new MapView(getActivity(), mapOptions);
		mMapView.setLayoutParams(layoutParams);
		// MapView needs its lifecycle forwarded, beginning with onCreate, before it can show
		// anything; the lifecycle overrides below continue this.
		mMapView.onCreate(savedInstanceState);
		mMapView.getMapAsync(this);
		mMapsRootView.addView(mMapView);

		// Initialising Maps lets factories such as CameraUpdateFactory and BitmapDescriptorFactory
		// work before the map is ready.
		MapsInitializer.initialize(getActivity());
	}

	@Override
	public void onMapLoaded() {
		// The listener is attached only after this fit, so the fit does not reach onCameraChanged;
		// updateRadius is therefore called directly with the requested bounds.
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mLatLngBounds, 0));
		mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				onCameraChanged(cameraPosition);
			};
		});
		updateRadius();
	}

	/**
	 * Needs mGoogleMap to be set. Once onMapLoaded has attached the camera listener, the move also
	 * refreshes the bounds and the radius label.
	 */
	private void animateCamera(LatLng latLng, float defaultZoom) {
		mCenter = latLng;
		mZoom = defaultZoom;

		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCenter, mZoom));
	}

	/**
	 * Keeps the bounds, zoom and centre in step with what is shown, so a later OK uses exactly the
	 * visible area.
	 */
	private void onCameraChanged(CameraPosition cameraPosition) {
		mLatLngBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
		mZoom = cameraPosition.zoom;
		mCenter = cameraPosition.target;

		updateRadius();
	}

	private void updateRadius() {
		// When getUtils returns null the label keeps its last text.
		if (getUtils() != null) {
			mRadius.setText(getUtils().getRadiusString(getActivity(), mLatLngBounds));
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		mGoogleMap.setOnMapLoadedCallback(this);
		mGoogleMap.setTrafficEnabled(false);
		// My-location is enabled only with the permission, because setMyLocationEnabled throws
		// SecurityException without it.
		if (getPanioActivity().locationPermissionGranted()) {
			mGoogleMap.setMyLocationEnabled(true);
		}
		mGoogleMap.setBuildingsEnabled(true);
		mGoogleMap.setIndoorEnabled(true);
		mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
		mGoogleMap.getUiSettings().setCompassEnabled(true);
	}

	private void drawCircle() {
		// CircleOptions, used to define a Circle on the map.
		int fillColor;
		int strokeColor;

		if (getPanioActivity().isPro()) {
			// These are resource ids, not colours; getResources().getColor turns them into ARGB
			// values below.
			fillColor = R.color.garmeLinColorPrimaryTransparent;
		} else {
			fillColor = R.color.panioColorPrimaryTransparent;
		}
		if (getPanioActivity().isPro()) {
			strokeColor = R.color.garmeLinColorPrimary;
		} else {
			strokeColor = R.color.panioColorPrimary;
		}

		CircleOptions circleOptions = new CircleOptions()
		.fillColor(getResources().getColor(fillColor))
		.strokeColor(getResources().getColor(strokeColor))
		.center(mLatLngBounds.getCenter())
		.radius(getUtils().calculateRadius(mLatLngBounds)); // In meters

		mGoogleMap.addCircle(circleOptions);
	}

	private void setMarker() {
		// Same centre fallback as the starting camera.
		LatLng position = mCenter == null ? mLatLngBounds.getCenter() : mCenter;

		// defaultMarker(0) gives the red hue, which is BitmapDescriptorFactory.HUE_RED.
		MarkerOptions markerOptions = new MarkerOptions().draggable(false).position(position).alpha(0.85f).icon(BitmapDescriptorFactory.defaultMarker(0)).visible(true);
		mMarker = mGoogleMap.addMarker(markerOptions);

		mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning false keeps the map's default marker-click behaviour.
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		// Resume, pause, destroy and low-memory events must each reach the MapView, or it stops
		// drawing or holds on to its resources.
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
		super.onLowMemory();
		mMapView.onLowMemory();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat(STATE_ZOOM, mZoom);
	}

	/**
	 * Only takes effect if called before onCreateDialog, and a saved zoom replaces it on
	 * re-creation.
	 */
	public void setZoom(float zoom) {
		mZoom = zoom;
	}

	private AdapterView.OnItemClickListener mAutocompleteClickListener
	= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
			final String placeId = String.valueOf(item.placeId);
			Log.i(TAG, "Autocomplete item selected: " + item.description);

			// The details lookup is asynchronous; the answer comes to mUpdatePlaceDetailsCallback.
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(getPanioActivity().getGoogleApiClient(), placeId);
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
			Log.i(TAG, "Called getPlaceById to get Place details for " + item.placeId);
		}
	};

	/**
	 * Releases the buffer on both the failure and the success path, so it does not leak.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
	= new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			if (!places.getStatus().isSuccess()) {
				Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
				places.release();
				return;
			}

			final Place place = places.get(0);
			hideInputWindow();
			// Moves to the selected place at Constants.DEFAULT_ZOOM and overwrites mCenter and
			// mZoom.
			animateCamera(place.getLatLng(), Constants.DEFAULT_ZOOM);
			places.release();
		}
	};

	/**
	 * OK and Cancel both end here, handing orientation back to the sensor before the dialog goes
	 * away.
	 */
	private void close() {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		dismiss();
	}

	/**
	 * Needs mRootView inflated and mLatLngBounds read first, because the adapter is built with
	 * those bounds.
	 */
	private void init(Bundle savedInstanceState) {
		mAutocompleteView = (AutoCompleteTextView) mRootView.findViewById(R.id.autocomplete_places);
		mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
		mAdapter = new PlaceAutocompleteAdapter(getActivity(), android.R.layout.simple_list_item_1, getPanioActivity().getGoogleApiClient(), mLatLngBounds, null);
		mAutocompleteView.setAdapter(mAdapter);

		if (savedInstanceState != null) {
			mZoom = savedInstanceState.getFloat(STATE_ZOOM);
		}
	}

	private void hideInputWindow() {
		InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The autocomplete view's window token identifies the window whose keyboard gets hidden.
		im.hideSoftInputFromWindow(mAutocompleteView.getWindowToken(), 0);
	}
}
