/* Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The map of the stand-in draws no tiles, but its camera is real state: the visible region follows
 * target, zoom and the size of its view (Web Mercator, 256 dp tiles).
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final double TILE_SIZE = 256.0;

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera;
    OnMapLoadedCallback mLoadedCallback;
    OnMapClickListener mClickListener;
    private OnCameraChangeListener mCameraChangeListener;

    GoogleMap(MapView view, GoogleMapOptions options) {
        mView = view;
        mCamera = options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), 0);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int mapType) {
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /**
     * The listener is dropped, so marker taps never reach it, unlike the real map, which calls it
     * on each marker tap.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /**
     * Traffic, my-location, building and indoor settings are ignored here, and so is the map type
     * above; the real map changes what it draws.
     */
    public void setTrafficEnabled(boolean enabled) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            mCamera = new CameraPosition(update.target, update.zoom);
        } else {
            double west = x(update.bounds.southwest.longitude);
            double east = x(update.bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = y(update.bounds.northeast.latitude);
            double south = y(update.bounds.southwest.latitude);
            double density = mView.getResources().getDisplayMetrics().density;
            double zoomX = log2((width() - 2 * update.padding / density) / (TILE_SIZE * Math.max(east - west, 1e-9)));
            double zoomY = log2((height() - 2 * update.padding / density) / (TILE_SIZE * Math.max(south - north, 1e-9)));
            float zoom = (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
            mCamera = new CameraPosition(new LatLng(latitude((north + south) / 2), longitude((west + east) / 2)), zoom);
        }
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    public Projection getProjection() {
        double world = TILE_SIZE * Math.pow(2, mCamera.zoom);
        double cx = x(mCamera.target.longitude);
        double cy = y(mCamera.target.latitude);
        double halfX = width() / 2 / world;
        double halfY = height() / 2 / world;
        LatLng southwest = new LatLng(latitude(Math.min(1, cy + halfY)), longitude(cx - Math.min(halfX, 0.5)));
        LatLng northeast = new LatLng(latitude(Math.max(0, cy - halfY)), longitude(cx + Math.min(halfX, 0.5)));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    /**
     * Each marker is a red dot fixed at the view's centre, whatever position the options give; it
     * never moves with the camera, unlike a real marker, which is drawn at its own coordinates.
     */
    public Marker addMarker(MarkerOptions options) {
        TextView label = new TextView(mView.getContext());
        label.setText("\u25CF");
        label.setTextColor(0xFFD32F2F);
        mView.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return new Marker(options, label);
    }

    /**
     * The circle is returned without being drawn and ignores its options.
     */
    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    /** View width in dp; 256 before the view is laid out. */
    private double width() {
        return mView.getWidth() > 0 ? mView.getWidth() / mView.getResources().getDisplayMetrics().density : TILE_SIZE;
    }

    private double height() {
        return mView.getHeight() > 0 ? mView.getHeight() / mView.getResources().getDisplayMetrics().density : TILE_SIZE;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
