/*
 * Base activity that connects to the fused location provider, keeps location updates in step with
 * the activity lifecycle, and offers shared helpers for network state, login state and tag
 * filtering. onCreate restores saved state, builds the API client, creates the helpers and the
 * location request, and asks for fine location permission. onStart connects the client, and
 * onConnected seeds the current location and starts updates, which onPause stops and onResume
 * restarts. Screen state lives in a PanioBean held by the application, so every activity reads and
 * writes the same bean. Subclasses supply photo list loading.
 */
package com.obsano;

import android.Manifest;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.obsano.R;
import com.obsano.activity.MainActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.data.PanTagList;
import com.obsano.data.PanUrlsEnum;
import com.obsano.data.PanioBean;
import com.obsano.data.PanioDAO;
import com.obsano.fragment.PhotoTagsDialogFragment;
import com.obsano.util.Constants;
import com.obsano.util.PanioAsyncTasks;
import com.obsano.util.PanioUtils;

/**
 * Common code for all Actvities.
 **/
public abstract class PanioActivity extends AppCompatActivity
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    public static final String TAG = PanioActivity.class.getSimpleName();

    // Google location api stuff
    private GoogleApiClient mGoogleApiClient = null;
    private PanioUtils utils = null;
    private PanioAsyncTasks async = null;
    private PanioDAO dao = null;
    private LocationRequest mLocationRequest = null;
    private Menu mMenu = null;
    private boolean mLocationDialogShown = false;
    /**
     * Whether location updates should run while the client is connected; it is saved and restored
     * across recreation and checked by onResume.
     */
    private boolean mRequestingLocationUpdates = false;
    /**
     * Built by initTagListActionBarMenu after tags load without error; null until then.
     */
    private PhotoTagsDialogFragment mTagsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring first puts a saved bean and update flag in place before the client exists, so
        // onConnected sees them.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        // init only creates helpers that are still null, so any set earlier through the setters
        // are kept.
        init();

        // The request must exist before onStart connects the client, because startLocationUpdates
        // passes it to the provider.
        prepareLocationRequest();

        // Asks only when fine location is not yet granted; until it is,
        // getLocationFromGoogleApiClient returns null and no updates are requested.
        handlePermissions();
    }

    /**
     * Creates the async task runner, data access object and utility helper, each only when its
     * field is null, so a second call keeps the existing instances.
     */
    protected void init() {
        if (getAsync() == null) {
            setAsync(new PanioAsyncTasks(this));
        }
        if (getDao() == null) {
            setDao(new PanioDAO(this));
        }
        if (getUtils() == null) {
            setUtils(new PanioUtils());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The sync manager instance is created before the cookie store is read; the sign-in page
        // syncs through it.
        CookieSyncManager.createInstance(this);
        // Stores the cookie for the site URL in the shared bean; isLoggedIn reads it again on
        // every call.
        getPanioBean().setCookie(
                CookieManager.getInstance().getCookie(PanUrlsEnum.PANORAMIO.toString()));
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Without a resolution the failure is dropped, and the activity runs without location.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, Constants.CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent.
                Log.e(TAG, "SendIntentException - location connection failed.");
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");

        // Seeds the bean's location only while the bean reports it is not initialized, using
        // getLoadLocation, which may yield null.
        if (!getPanioBean().isInitialized) {
            getPanioBean().setCurrentLocation(getLoadLocation(), this, false);
        }

        // The flag is set just before it is tested, so every successful connection starts updates.
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
        }

        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Fixes from the running update request are ignored unless a subclass overrides this; the
     * bean's location is set in onConnected.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Prefers the location already in the bean; otherwise returns the provider's last fix, which
     * is null without permission or when no fix exists.
     */
    public Location getLoadLocation() {
        return getPanioBean().getCurrentLocation() == null ?
                getLocationFromGoogleApiClient() :
                getPanioBean().getCurrentLocation();
    }

    /**
     * Needs a connected client and the prepared request; without permission it does nothing.
     */
    public void startLocationUpdates() {
        if (locationPermissionGranted()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Handle runtime permissions.
     **/
    private void handlePermissions() {
        if (!locationPermissionGranted()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.FINE_LOCATION_PERMISSION_REQUEST);
        }
    }

    public boolean locationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null without the location permission, which the client needs to read the last fix.
     */
    @Nullable
    public Location getLocationFromGoogleApiClient() {
        //noinspection MissingPermission
        return locationPermissionGranted() ?
                LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the disconnect in onStop, so each start reconnects the client and triggers
        // onConnected again.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed only from a connected client; stopLocationUpdates also checks this
        // together with permission.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    protected void onStop() {
        // Disconnecting before super.onStop releases the client while the activity is still fully
        // stopped in order; the next onStart connects it again.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a plain pause the client is still connected, so updates restart here rather than
        // through onConnected.
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    public void stopLocationUpdates() {
        if (locationPermissionGranted() && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so subclasses can change its actions later through getMenu; returning
        // true shows it.
        setMenu(menu);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The shared bean is written into the bundle so restoreInstanceState can put it back on
        // the application if the activity is recreated.
        outState.putSerializable(Constants.STATE_PANIO_BEAN, getPanioBean());
        outState.putBoolean(Constants.REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
    }

    /**
     * Restore data from saved activity.
     **/
    protected void restoreInstanceState(Bundle savedInstanceState) {
        // A bundle without the key leaves the field at its current value.
        if (savedInstanceState.keySet().contains(Constants.REQUESTING_LOCATION_UPDATES_KEY)) {
            mRequestingLocationUpdates = savedInstanceState.getBoolean(Constants.REQUESTING_LOCATION_UPDATES_KEY);
        }

        setPanioBean((PanioBean) savedInstanceState.getSerializable(Constants.STATE_PANIO_BEAN));
        savedInstanceState.remove(Constants.STATE_PANIO_BEAN);
    }

    /**
     * Prepare location request.
     **/
    private void prepareLocationRequest() {
        // Asks for high accuracy fixes every 10000 ms and accepts them as often as every 5000 ms
        // when other requests produce them sooner.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
    }

    /**
     * Inits tag filter action menu - the action to filter the photo list by tags.
     *
     * @param tagList List of tags.
     **/
    public void initTagListActionBarMenu(PanTagList tagList) {
        // On a failed load only a toast is shown; the previous dialog and the bean's tag list are
        // left as they were.
        if (tagList.isExceptionDuringLoad()) {
            Toast.makeText(this, getString(R.string.error_when_loading_tags), Toast.LENGTH_LONG)
                    .show();
        } else {
            mTagsDialog = new PhotoTagsDialogFragment();
            mTagsDialog.setTagList(tagList);
            getPanioBean().setCurrentTagList(tagList);
            // Only these two subclasses refresh their filter action; any other subclass just keeps
            // the new dialog and tag list.
            if (this instanceof MainActivity) {
                ((MainActivity) this).updateFilterByTagAction();
            } else if (this instanceof ShowPhotosForPlaceOrUserActivity) {
                ((ShowPhotosForPlaceOrUserActivity) this).updateFilterByTagAction();
            }
        }
    }

    /**
     * Loads photo list.
     *
     * @param photoListUrl URL to get photo list json.
     * @param tagList      List with tags.
     **/
    public abstract void loadPhotoListForGrid(String photoListUrl, PanTagList tagList);

    /**
     * Rereads the cookie on each call, so a cookie set since onPostCreate is seen; the check
     * itself is delegated to utils.
     */
    public boolean isLoggedIn() {
        getPanioBean().setCookie(
                CookieManager.getInstance().getCookie(PanUrlsEnum.PANORAMIO.toString()));
        return utils.isLoggedIn(getPanioBean().getCookie());
    }

    public boolean isPro() {
        return ((PanioApplication) getApplication()).isPro();
    }

    /**
     * Picks the swipe colour scheme by the application's pro flag; both schemes alternate primary
     * and dark shades.
     */
    public void trySetupSwipeRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        if (isPro()) {
            swipeRefreshLayout.setColorSchemeResources(R.color.garmeLinColorPrimary,
                    R.color.garmeLinColorPrimaryDark,
                    R.color.garmeLinColorPrimary,
                    R.color.garmeLinColorPrimaryDark);
        } else {
            swipeRefreshLayout.setColorSchemeResources(R.color.panioColorPrimary,
                    R.color.panioColorPrimaryDark,
                    R.color.panioColorPrimary,
                    R.color.panioColorPrimaryDark);
        }
    }

    /**
     * Forwards to the two known subclasses; for any other subclass the call has no effect.
     */
    public void setRefreshingState(boolean refreshingState) {
        if (this instanceof MainActivity) {
            ((MainActivity) this).onRefreshingStateChanged(refreshingState);
        } else if (this instanceof ShowPhotosForPlaceOrUserActivity) {
            ((ShowPhotosForPlaceOrUserActivity) this).onRefreshingStateChanged(refreshingState);
        }
    }

    public PanioApplication getPanioApp() {
        return (PanioApplication) getApplication();
    }

    /**
     * The bean belongs to the application rather than to this activity, so it outlives a single
     * activity and is shared by all of them.
     */
    public PanioBean getPanioBean() {
        return getPanioApp().getPanioBean();
    }

    public void setPanioBean(PanioBean panioBean) {
        getPanioApp().setPanioBean(panioBean);
    }

    public PanioUtils getUtils() {
        return utils;
    }

    public void setUtils(PanioUtils utils) {
        this.utils = utils;
    }

    public PanioAsyncTasks getAsync() {
        return async;
    }

    public void setAsync(PanioAsyncTasks async) {
        this.async = async;
    }

    public PanioDAO getDao() {
        return dao;
    }

    public void setDao(PanioDAO dao) {
        this.dao = dao;
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public PhotoTagsDialogFragment getTagsDialog() {
        return mTagsDialog;
    }

    /**
     * Every activity uses the application's single Volley queue.
     */
    public RequestQueue getRequestQueue() {
        return ((PanioApplication) getApplication()).getRequestQueue();
    }

    /**
     * Reports whether the active network is connected; when it is not, it also clears the
     * refreshing indicator, so callers can return without doing so.
     */
    public boolean isConnected() {
        boolean connected = false;
        NetworkInfo networkInfo = getConnectivity().getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            connected = true;
        } else {
            setRefreshingState(false);
        }
        return connected;
    }

    private ConnectivityManager getConnectivity() {
        return (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    /**
     * Checks if connected via wifi.
     *
     * @return true if connected to wifi.
     */
    public boolean isConnectedWifi() {
        // Looks at the Wi-Fi network even when it is not the active one, unlike isConnectedMobile,
        // which requires mobile to be active.
        NetworkInfo wifiInfo = getConnectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnected();
    }

    /**
     * Checks if connected to mobile network.
     *
     * @return true if connected to mobile network.
     */
    public boolean isConnectedMobile() {
        NetworkInfo info = getConnectivity().getActiveNetworkInfo();
        return info != null && (info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Checks if conection is fast.
     *
     * @return true if connection is fast.
     */
    public boolean isConnectedFast() {
        // Needs an active, connected network of a fast type; for example an active LTE network
        // gives true and an EDGE network gives false.
        NetworkInfo info = getConnectivity().getActiveNetworkInfo();
        return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
    }

    /**
     * Wi-Fi is always fast, any type other than Wi-Fi or mobile is slow, and mobile depends on the
     * subtype: 1xRTT, CDMA, EDGE, GPRS and iDEN are slow, while the EVDO, HSPA, UMTS, eHRPD and
     * LTE subtypes are fast.
     */
    private static boolean isConnectionFast(int type, int subType) {
        boolean result;

        if (type == ConnectivityManager.TYPE_WIFI) {
            result = true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    result = false;
                    break;
            /*
             * Unknown
             */
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // Unknown and any subtype not listed above count as slow.
                default:
                    result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

}
