/*
 * Runs the app's main screen: a navigation drawer whose items swap the content fragment, a small
 * header map showing the current area, and an action bar whose title, subtitle and menu actions
 * follow the selected navigation position. onCreate restores the saved title and subtitle, assigns
 * drawer positions for the pro or non-pro layout, wires the drawer and header map, loads the
 * shared PanioBean and the start screen, and turns VIEW intents into a current location or a
 * user's photo list. The first content fragment appears from onConnected, using the start position
 * read from preferences. The PanioBean holds the state other activities also read (navigation
 * position, place, bounds, tag, user); swapMainFragment updates it and then refreshes the
 * action-bar actions. Place changes from the picker or the search dialog go through
 * showPhotosForNewPlace, which also writes the bounds to preferences.
 */
package com.obsano.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.obsano.PanioActivity;
import com.obsano.R;
import com.obsano.data.PanPlace;
import com.obsano.data.PanTagList;
import com.obsano.data.PanUser;
import com.obsano.data.PanioBean;
import com.obsano.fragment.PhotosAtPlaceFragment;
import com.obsano.fragment.PhotosOfUserFragment;
import com.obsano.fragment.PlaceSearchDialogFragment;
import com.obsano.fragment.SignInFragment;
import com.obsano.fragment.UserListFragment;
import com.obsano.util.AnalyticsManager;
import com.obsano.util.Constants;
import com.obsano.util.IntentDataResolver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends PanioActivity implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {

    /**
     * Also used as the event source in the analytics calls below.
     */
    public static final String TAG = MainActivity.class.getSimpleName();

    // position in main activity navigation
    public int navPosPlaceSearch = -1;
    /**
     * Every position starts at -1, which marks a screen absent from the current layout; in the
     * non-pro layout initNavigation leaves navPosMyPhotos and navPosAccount at -1.
     */
    public int navPosPopularPhotosNearby = -1;
    public int navPosPanoramioPlacesNearby = -1;
    public int navPosMyPhotos = -1;
    public int navPosMyFavPhotos = -1;
    public int navPosMyFavUsers = -1;
    public int navPosAccount = -1;
    public int navPosSettings = -1;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by swapMainFragment or setCurrentFragment; getSwipeRefreshLayout reads its type, and
     * onConnected treats null as "nothing shown yet".
     */
    private Fragment mCurrentFragment;

    /**
     * Title of the current navigation position, saved in onSaveInstanceState and reapplied in
     * onCreate after a recreate.
     */
    private String mTitle = null;
    /**
     * Only filled from the action bar at save time, and reapplied by setupActionBar after a
     * restore.
     */
    private String mSubTitle = null;
    private Toolbar mToolbar;
    private NavigationView mNavigationView;

    /**
     * Null until onMapReady runs; updateHeaderMap returns early while it is null.
     */
    private GoogleMap mHeaderGoogleMap;
    /**
     * onMapLoaded only repositions the header map while this is null.
     */
    private Marker mMarker;
    /**
     * Navigation position for the first screen, parsed in initSettings from the start-screen
     * preference; its default "0" is the popular-photos-nearby position in both layouts.
     */
    private int mStartNavigation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pro and non-pro variants use different layouts, which is why the drawer positions
        // below also differ.
        setContentView(isPro() ? R.layout.activity_main_garmelin : R.layout.activity_main_panio);
        if (savedInstanceState != null) {
            // Must run before setupActionBar and the setTitle call below, because both read mTitle
            // and mSubTitle.
            restoreActivityInstanceState(savedInstanceState);
        }
        setupActionBar();
        if (mTitle != null) {
            setTitle(mTitle);
        }
        // Positions must be assigned before the drawer listener or any swapMainFragment call
        // compares against them.
        initNavigation();
        setupNavigationDrawer();
        // The saved state is forwarded to the MapView, which requires its own onCreate call.
        setupHeaderMapView(savedInstanceState);

        // initSettings creates the PanioBean and restores the location, so it has to precede
        // handleIncomingIntent, whose handlers write into that bean.
        initSettings();
        handleIncomingIntent();
    }

    private void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        // The Up indicator is enabled while the home icon stays hidden; setupNavigationDrawer then
        // replaces the navigation icon with the drawer icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        if (mSubTitle != null && !TextUtils.isEmpty(mSubTitle)) {
            getSupportActionBar().setSubtitle(mSubTitle);
        }
    }

    private void initNavigation() {
        // The pro layout has seven drawer positions, 0 to 6, including my photos and account; the
        // non-pro layout has five, 0 to 4.
        if (isPro()) {
            // navigation of the pro version
            navPosPopularPhotosNearby = 0;
            navPosPanoramioPlacesNearby = 1;
            navPosMyPhotos = 2;
            navPosMyFavPhotos = 3;
            navPosMyFavUsers = 4;
            navPosAccount = 5;
            navPosSettings = 6;
            // Gives 1 + 9 = 10, above every drawer position in either layout, so it never equals
            // one of them.
            navPosPlaceSearch = navPosPanoramioPlacesNearby + 9;
        }
        else {
            navPosPopularPhotosNearby = 0;
            navPosPanoramioPlacesNearby = 1;
            navPosMyFavPhotos = 2;
            navPosMyFavUsers = 3;
            navPosSettings = 4;
            navPosPlaceSearch = navPosPanoramioPlacesNearby + 9;
        }
    }

    /**
     * Forwards the refreshing state to the current fragment's swipe layout; with a fragment that
     * has none, such as the sign-in screen, nothing happens.
     */
    public void onRefreshingStateChanged(boolean refreshing) {
        if (getSwipeRefreshLayout() != null) {
            getSwipeRefreshLayout().setRefreshing(refreshing);
        }
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (getSwipeRefreshLayout() != null) {
            getSwipeRefreshLayout().setEnabled(enable);
        }
    }

    /**
     * The base-class setup only runs when the current fragment offers a swipe layout.
     */
    public void trySetupSwipeRefresh() {
        if (getSwipeRefreshLayout() != null) {
            super.trySetupSwipeRefresh(getSwipeRefreshLayout());
        }
    }

    /**
     * Only three fragment types expose a swipe layout; for any other fragment, or none yet, this
     * returns null and every caller skips its work.
     */
    private SwipeRefreshLayout getSwipeRefreshLayout() {
        SwipeRefreshLayout swipeRefreshLayout = null;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof PhotosOfUserFragment) {
            swipeRefreshLayout = ((PhotosOfUserFragment)fragment).getSwipeRefreshLayout();
        }
        else if (fragment instanceof PhotosAtPlaceFragment) {
            swipeRefreshLayout = ((PhotosAtPlaceFragment)fragment).getSwipeRefreshLayout();
        }
        else if (fragment instanceof UserListFragment) {
            swipeRefreshLayout = ((UserListFragment)fragment).getSwipeRefreshLayout();
        }
        return swipeRefreshLayout;
    }

    private void setupNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //listener that handles the drawer open/close
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.panio_title, R.string.panio_title);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mNavigationView = (NavigationView) findViewById(R.id.left_drawer);

        //set up drawer open/close navigation item
        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationIcon(R.drawable.ic_action_navigation_drawer);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });

            mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    menuItem.setChecked(true);
                    // An unrecognised item id leaves position 0, the popular-photos-nearby screen.
                    int position = 0;
                    if (menuItem.getItemId() == R.id.nav_popular_photos_nearby) {
                        position = navPosPopularPhotosNearby;
                    }
                    else if (menuItem.getItemId() == R.id.nav_panoramio_places_nearby) {
                        position = navPosPanoramioPlacesNearby;
                    }
                    else if (menuItem.getItemId() == R.id.nav_my_photos) {
                        position = navPosMyPhotos;
                    }
                    else if (menuItem.getItemId() == R.id.nav_favorite_photos) {
                        position = navPosMyFavPhotos;
                    }
                    else if (menuItem.getItemId() == R.id.nav_favorite_users) {
                        position = navPosMyFavUsers;
                    }
                    else if (menuItem.getItemId() == R.id.nav_my_account) {
                        position = navPosAccount;
                    }
                    else if (menuItem.getItemId() == R.id.nav_settings) {
                        position = navPosSettings;
                    }
                    // isInit is false, so selecting the item already shown only reshows the
                    // existing fragment instead of creating a new one.
                    swapMainFragment(position, false);
                    mDrawerLayout.closeDrawers();
                    return true;
                }
            });
        }
    }

    private void setupHeaderMapView(Bundle savedInstanceState) {
        MapView headerMapView = (MapView) findViewById(R.id.header_google_map_view);
        // The map is delivered asynchronously to onMapReady; until then mHeaderGoogleMap stays
        // null.
        headerMapView.onCreate(savedInstanceState);
        headerMapView.getMapAsync(this);
        MapsInitializer.initialize(this);
    }

    private void handleIncomingIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        final Uri data = intent.getData();
        // Only VIEW intents are handled; a plain launch or any other action leaves the screen to
        // onConnected's start navigation.
        if (Intent.ACTION_VIEW.equals(action)) {
            if ("geo".equals(data.getScheme())) {
                handleGeoIntent(data);
            } else if ("http".equals(data.getScheme()) || "https".equals(data.getScheme())) {
                // Hosts are matched by substring, and the "maps" test runs first, so a host
                // containing both "maps" and Constants.PANORAMIO goes to the maps handler.
                if (data.getHost().contains("maps")) {
                    handleMapsHttpIntent(data);
                }
                else if (data.getHost().contains(Constants.PANORAMIO)) {
                    handlePanoramioHttpIntent(data);
                }
            }
        }
    }

    // shows the photos of a user given by a panioramio link, single photo links are not handled
    private void handlePanoramioHttpIntent(Uri data) {
        String userIdStr = IntentDataResolver.extractPanoramioParameterFromData(data, IntentDataResolver.USER);
        String photoIdStr = IntentDataResolver.extractPanoramioParameterFromData(data, IntentDataResolver.PHOTO);
        String tagsStr = IntentDataResolver.extractPanoramioParameterFromData(data, IntentDataResolver.TAGS);
        // Links that carry a photo id are ignored without any message; only user links lead
        // anywhere.
        if (photoIdStr == null) {
            if (userIdStr != null) {
                final int userId = Integer.valueOf(userIdStr);
                PanUser user = getDao().getUserById(userId);
                // A user unknown to the local store is built from the id alone, named by it (a
                // stored user needs a name) and marked as not a favourite.
                if (user == null) {
                    user = new PanUser(userId);
                    user.setUserName(String.valueOf(userId));
                    user.setFavorite(false);
                }
                if (tagsStr != null) {
                    try {
                        // The tag is URL-encoded before it is stored, e.g. "old town" becomes
                        // "old+town", since URLEncoder turns spaces into plus signs.
                        tagsStr = URLEncoder.encode(tagsStr, "UTF-8");
                        getPanioBean().setCurrentTag(tagsStr);
                    } catch (UnsupportedEncodingException e) {
                        // ignore tags filter
                    }
                }
                // The user's photos open in a separate activity; the current tag was stored in the
                // shared bean beforehand so that screen can read it.
                startActivity(getUtils().getShowPhotosOfUserIntent(this, user));
            } else {
                Toast.makeText(this, "Couldn't decode intent.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleMapsHttpIntent(Uri data) {
        String lat = null;
        String lng = null;
        // Only map links with a search query are handled; without one the method does nothing and
        // shows no message.
        final String queryStr = IntentDataResolver.getMapsQueryParameterFromData(data);
        if (queryStr != null) {
            // query param of a maps search url
            final Address address = getUtils().getAddressFromLocation(this, null, queryStr);
            if (address != null) {
                lat = String.valueOf(address.getLatitude());
                lng = String.valueOf(address.getLongitude());
            }
            if (lat != null && lng != null) {
                Location location = new Location("intent");
                location.setLongitude(Double.valueOf(lng));
                location.setLatitude(Double.valueOf(lat));
                // The decoded point becomes the shared current location, which the nearby screens
                // and the header map read.
                getPanioBean().setCurrentLocation(location, this, true);
            } else {
                // out of luck, main activity is still fine
                Toast.makeText(MainActivity.this, "Couldn't decode intent.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleGeoIntent(Uri data) {
        // Parses the geo URI's coordinates or query into a LatLng; null means nothing could be
        // decoded.
        final LatLng latLng = new IntentDataResolver().getGeoQueryParameterFromData(this, getUtils(), data);
        if (latLng != null) {
            Location location = new Location("intent");
            location.setLongitude(latLng.longitude);
            location.setLatitude(latLng.latitude);
            getPanioBean().setCurrentLocation(location, this, true);
        }
        else {
            // out of luck, main activity is still fine
            Toast.makeText(MainActivity.this, "Couldn't decode geo intent.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapLoaded() {
        // Once the map has finished loading, it is positioned if a current location already
        // exists.
        if (mMarker == null && getPanioBean().getCurrentLatLng() != null) {
            updateHeaderMap();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored first so updateHeaderMap can use it, and the loaded callback is
        // registered to position it when rendering completes.
        mHeaderGoogleMap = googleMap;
        mHeaderGoogleMap.setOnMapLoadedCallback(this);
        mHeaderGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mHeaderGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mHeaderGoogleMap.getUiSettings().setCompassEnabled(false);
        mHeaderGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // The header map is not interactive itself; any tap opens the place search dialog.
        mHeaderGoogleMap.setOnMapClickListener(
            new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    onHeaderMapClicked();
                }
            });
    }

    private void updateHeaderMap() {
        // Before onMapReady there is no map to move; onMapLoaded positions it once it is there.
        if (mHeaderGoogleMap == null) {
            return;
        }
        // Without bounds the camera centres on the current point at zoom level 11; with bounds it
        // fits them exactly, using zero padding.
        if (getPanioBean().getCurrentLatLngBounds(this) == null) {
            mHeaderGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getPanioBean().getCurrentLatLng(),11.0f));
        }
        else {
            mHeaderGoogleMap.moveCamera(
                CameraUpdateFactory.
                    newLatLngBounds(getPanioBean().getCurrentLatLngBounds(this),0));
        }
    }

    private void onHeaderMapClicked() {
        // The dialog starts at the header map's current zoom, so it opens at the scale the user
        // was looking at.
        startPlaceSearchPicker(mHeaderGoogleMap.getCameraPosition().zoom);
    }

    public void showPhotosForNewPlace(Place place, LatLngBounds latLngBounds) {
        // Wraps the picker's Place in a PanPlace; otherwise identical to the overload below.
        getPanioBean().setCurrentPlace(new PanPlace(place));
        getPanioBean().setCurrentLatLngBounds(latLngBounds, this);
        // Place and bounds are stored before the map update and the fragment swap so both read the
        // new values; isInit true forces a fresh fragment even when that screen is already shown.
        updateHeaderMap();
        swapMainFragment(navPosPopularPhotosNearby, true);
        mDrawerLayout.closeDrawers();
        // Saved after the bean update because saveCurrentLatLngBoundsInPrefs reads the current
        // place and bounds.
        saveCurrentLatLngBoundsInPrefs();
    }

    public void showPhotosForNewPlace(PanPlace place, LatLngBounds latLngBounds) {
        getPanioBean().setCurrentPlace(place);
        getPanioBean().setCurrentLatLngBounds(latLngBounds, this);
        updateHeaderMap();
        swapMainFragment(navPosPopularPhotosNearby, true);
        mDrawerLayout.closeDrawers();
        saveCurrentLatLngBoundsInPrefs();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the support action bar rather than the window title.
        getSupportActionBar().setTitle(title);
    }

    public void swapMainFragment(int position, boolean isInit) {
        Fragment fragment = null;
        String fragmentTag = null;

        // Without isInit, selecting the current position again keeps the existing fragment and
        // only refreshes the actions below.
        if (!isInit && getPanioBean().isCurrentNavPosition(position)) {
            // don't recreate fragment if not requested, e.g. corresponding list item is clicked
            if (mCurrentFragment != null) {
                showFragment(mCurrentFragment, mCurrentFragment.getTag());
            }
        }
        else {
            // Kept so the settings branch can restore it, since settings opens another activity
            // instead of a fragment.
            int lastNavPosition = getPanioBean().getCurrentNavPosition();
            getPanioBean().setCurrentNavPosition(position);
            mTitle = getUtils().getMainActivityFragmentTitle(this, position);

            if (getPanioBean().isCurrentNavPosition(navPosPopularPhotosNearby)) {
                fragment = PhotosAtPlaceFragment.create(false);
                fragmentTag = PhotosAtPlaceFragment.class.getSimpleName();
                // Drops the previously loaded place photo list before the new fragment is created.
                getPanioBean().setPhotosAtPlaceList(null);
                getMenuInflater().inflate(R.menu.empty_menu, getMenu());
                updateNavigationViewCheckedItem(R.id.nav_popular_photos_nearby);
            }
            else if (getPanioBean().isCurrentNavPosition(navPosPanoramioPlacesNearby)) {
                // The flag is the only difference between the two nearby screens; both share one
                // fragment class and tag.
                fragment = PhotosAtPlaceFragment.create(true);
                fragmentTag = PhotosAtPlaceFragment.class.getSimpleName();
                getPanioBean().setPhotosAtPlaceList(null);
                getMenuInflater().inflate(R.menu.empty_menu, getMenu());
                updateNavigationViewCheckedItem(R.id.nav_panoramio_places_nearby);
            }
            else if (getPanioBean().isCurrentNavPosition(navPosMyPhotos)) {
                // In the pro variant a user id of 0 counts as not signed in, as in isLoggedIn; the
                // sign-in dialog is shown and no fragment or action update follows.
                if (isPro() && getPanioBean().getUser().getUserId() == 0) {
                    getUtils().showLogonRequiredDialog(this);
                    return;
                }
                // Clears any selected user before showing the user's own photos.
                getPanioBean().setSelectedUser(null);
                // Both "my photos" and "favourite photos" use PhotosOfUserFragment; here it is
                // created in my-photos mode, and in favourite-photos mode below.
                fragment = PhotosOfUserFragment.create(Constants.MODE_MY_PHOTOS);
                fragmentTag = PhotosOfUserFragment.TAG;
                getMenuInflater().inflate(R.menu.empty_menu, getMenu());
                updateNavigationViewCheckedItem(R.id.nav_my_photos);
            }
            else if (getPanioBean().isCurrentNavPosition(navPosMyFavPhotos)) {
                if (isPro() && getPanioBean().getUser().getUserId() == 0) {
                    getUtils().showLogonRequiredDialog(this);
                    return;
                }
                fragment = PhotosOfUserFragment.create(Constants.MODE_MY_FAVORITE_PHOTOS);
                fragmentTag = PhotosOfUserFragment.TAG;
                getMenuInflater().inflate(R.menu.empty_menu, getMenu());
                updateNavigationViewCheckedItem(R.id.nav_favorite_photos);
            }
            else if (getPanioBean().isCurrentNavPosition(navPosMyFavUsers)) {
                if (isPro() && getPanioBean().getUser().getUserId() == 0) {
                    getUtils().showLogonRequiredDialog(this);
                    return;
                }
                fragment = UserListFragment.create();
                fragmentTag = UserListFragment.TAG;
                getMenuInflater().inflate(R.menu.empty_menu, getMenu());
                updateNavigationViewCheckedItem(R.id.nav_favorite_users);
            }
            else if (getPanioBean().isCurrentNavPosition(navPosAccount)) {
                fragment = SignInFragment.create();
                fragmentTag = SignInFragment.TAG;
                getMenuInflater().inflate(R.menu.empty_menu, getMenu());
                updateNavigationViewCheckedItem(R.id.nav_my_account);
            }
            else if (getPanioBean().isCurrentNavPosition(navPosSettings)) {
                // REORDER_TO_FRONT brings an existing settings activity forward instead of
                // stacking a new one.
                final Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Keeps the bean describing the fragment still on screen, so returning from
                // settings does not treat settings as the current screen.
                getPanioBean().setCurrentNavPosition(lastNavPosition); // reset to previous state
                startActivity(settingsIntent);
                updateNavigationViewCheckedItem(R.id.nav_settings);
                return;
            }
            // Reached when the position matched no branch; nothing changes on screen and the
            // actions are not refreshed.
            if (fragment == null) {
                return;
            }
            setTitle(mTitle);
            showFragment(fragment, fragmentTag);
            // Recorded only after the transaction is queued, so the swipe-layout lookups target
            // the new fragment.
            mCurrentFragment = fragment;
            // The fragment tag doubles as the analytics screen name.
            AnalyticsManager.sendScreenView(fragmentTag);
        }
        // These run after a reselect as well as after a new fragment, but not after any of the
        // early returns above.
        updateFilterByTagAction();
        updateRefreshAction();
        updateSignOutAction();
        updateSlideshowAction(isSlideshowable());
        updateActionBarSubTitle();
    }

    public void setCurrentFragment(Fragment fragment) {
        mCurrentFragment = fragment;
    }

    private void updateNavigationViewCheckedItem(int id) {
        mNavigationView.getMenu().findItem(id).setChecked(true);
    }

    private void showFragment(Fragment fragment, String fragmentTag) {
        FragmentManager fragmentManager = getFragmentManager();
        // The fragments look their views up in the activity, so the shown fragment's views are
        // removed before the new fragment creates its own (replace() adds the new one first).
        Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
        // Reshowing the same fragment skips the removal, which would otherwise detach the fragment
        // about to be shown.
        if (shown != null && shown != fragment) {
            fragmentManager.beginTransaction().remove(shown).commit();
            // Forces the removal to finish now; commit alone only schedules it.
            fragmentManager.executePendingTransactions();
        }
        // The tag is what the findFragmentByTag lookups elsewhere rely on.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragmentTag).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The update calls set each action's visibility for the current screen; before this menu
        // exists they skip their work.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        updateRefreshAction();
        updateSignOutAction();
        updateFilterByTagAction();
        updateSlideshowAction(isSlideshowable());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1: place picker
        if (requestCode == Constants.REQUEST_PLACE_PICKER && resultCode == RESULT_OK) {
            // Only a successful place picker result is used; a cancelled picker leaves the current
            // place unchanged.
            showPhotosForNewPlace(PlacePicker.getPlace(this, data), PlacePicker.getLatLngBounds(data));
        }
    }

    public void updateRefreshAction() {
        enableDisableSwipeRefresh(isRefreshable(isLoggedIn()));
    }

    private boolean isRefreshable(boolean isLoggedIn) {
        final int currentNavPosition = getPanioBean().getCurrentNavPosition();
        // Example: signed out on the favourite photos screen gives false; signed out on popular
        // photos nearby gives true; the account and settings screens are never refreshable.
        final boolean notAccountOrSettings = !(currentNavPosition == navPosAccount
            || currentNavPosition == navPosSettings);
        return (isLoggedIn || !(   currentNavPosition == navPosMyFavUsers
                                || currentNavPosition == navPosMyFavPhotos
                                || currentNavPosition == navPosMyPhotos)) && notAccountOrSettings;
    }

    private void updateSignOutAction() {
        if (getMenu() != null) {
            MenuItem item = getMenu().findItem(R.id.action_sign_out);
            // The sign-out action appears only on the account screen and only while signed in.
            item.setVisible(getPanioBean().isCurrentNavPosition(navPosAccount) && isLoggedIn());
            item.setEnabled(getPanioBean().isCurrentNavPosition(navPosAccount) && isLoggedIn());
        }
    }

    public void updateFilterByTagAction() {
        // With a null or empty tag list the item is left in whatever state it already had.
        if (getMenu() != null && getPanioBean().getCurrentTagList() != null
                && !getPanioBean().getCurrentTagList().getTagMap().isEmpty()) {
            MenuItem item = getMenu().findItem(R.id.action_filter_by_tag);
            item.setVisible(getPanioBean().isCurrentNavPosition(navPosMyPhotos) && isLoggedIn());
            item.setEnabled(getPanioBean().isCurrentNavPosition(navPosMyPhotos) && isLoggedIn());
        }
    }

    private boolean isSlideshowable() {
        // Starts from the navigation position and is then narrowed by the visible fragment's own
        // flag; the fragment can switch the slideshow off but never on.
        boolean isSlideshowable = getPanioBean().isCurrentNavPosition(navPosPopularPhotosNearby)
                               || getPanioBean().isCurrentNavPosition(navPosMyFavPhotos)
                               || getPanioBean().isCurrentNavPosition(navPosMyPhotos) ;

        // The place fragment is checked first; the user-photos fragment is only consulted when no
        // visible place fragment is found.
        if (getFragmentManager().findFragmentByTag(PhotosAtPlaceFragment.TAG) != null
         && getFragmentManager().findFragmentByTag(PhotosAtPlaceFragment.TAG).isVisible()) {
            PhotosAtPlaceFragment fragment = (
                    PhotosAtPlaceFragment) getFragmentManager().findFragmentByTag(PhotosAtPlaceFragment.TAG);
            if (isSlideshowable) {
                isSlideshowable = fragment.getSlideshowEnabled();
            }
        }
        else if (getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG) != null
              && getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG).isVisible()) {
            PhotosOfUserFragment fragment = (
                    PhotosOfUserFragment) getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG);
            if (isSlideshowable) {
                isSlideshowable = fragment.getSlideshowEnabled();
            }
        }
        return isSlideshowable;
    }

    private void updateSlideshowAction(boolean isSlideshowable) {
        if (getMenu() != null) {
            MenuItem item = getMenu().findItem(R.id.action_start_slideshow);
            item.setVisible(isSlideshowable);
            item.setEnabled(isSlideshowable);
        }
    }

    private void updateActionBarSubTitle() {
        // Example: a place named "Harbour" with a radius string of "5 km" shows "Harbour [5 km]";
        // a null name or one equal to "fused" shows the radius alone.
        final String radiusString = getUtils().getRadiusString(this, getPanioBean().getCurrentLatLngBounds(this));
        if (getPanioBean().getCurrentPlace() != null
         && (getPanioBean().isCurrentNavPosition(navPosPopularPhotosNearby)
          || getPanioBean().isCurrentNavPosition(navPosPanoramioPlacesNearby))) {
            if (getPanioBean().getCurrentPlace().getName() != null
             && !getPanioBean().getCurrentPlace().getName().equals("fused")
             && (getSupportActionBar() != null)) {
                getSupportActionBar().setSubtitle(
                        getPanioBean().getCurrentPlace().getName() + " [" + radiusString + "]");
            }
            else {
                getSupportActionBar().setSubtitle(radiusString);
            }
        }
        else {
            // Every screen other than the two nearby ones, or no current place at all, clears the
            // subtitle.
            getSupportActionBar().setSubtitle(null);
        }
    }

    @Override
    public boolean isLoggedIn() {
        // Requires a user with a non-zero id on top of the base class check.
        return getPanioBean().getUser() != null && getPanioBean().getUser().getUserId() != 0
                && super.isLoggedIn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button first.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final int itemId = item.getItemId();
        if (itemId == R.id.action_search_place) {
            mDrawerLayout.closeDrawers();
            startPlaceSearchPicker(Constants.DEFAULT_ZOOM);
        }
        else if (itemId == R.id.action_sign_out) {
            triggerSignOut();
        }
        else if (itemId == R.id.action_filter_by_tag) {
            getTagsDialog().show(getFragmentManager(), "tagsdialog");
        }
        else if (itemId == R.id.action_start_slideshow) {
            if (isSlideshowable()) {
                startSlideshow();
            }
        }
        // Handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    protected void startSlideshow() {
        AnalyticsManager.sendEvent(TAG, Constants.TRACKER_EVENT_CATEGORY_ACTION, "slideshow");
        if (getPanioBean().isCurrentNavPosition(navPosPopularPhotosNearby)) {
            PhotosAtPlaceFragment fragment = (
                    PhotosAtPlaceFragment) getFragmentManager().findFragmentByTag(PhotosAtPlaceFragment.TAG);
            if (fragment != null) {
                // The slideshow always starts at the first photo.
                fragment.startPhotoViewPager(0, true);
            }
        }
        else if (getPanioBean().isCurrentNavPosition(navPosMyPhotos)
              || getPanioBean().isCurrentNavPosition(navPosMyFavPhotos)) {
            PhotosOfUserFragment fragment = (
                    PhotosOfUserFragment) getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG);
            if (fragment != null) {
                fragment.showPhotoViewPager(0, getPanioBean(), fragment.getShowPhotosMode(), true);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        // activate location picker if we are called for the first time
        if (!getPanioBean().isInitialized
                   && getPanioBean().getCurrentPlace().getName() != null
                   && Constants.BERLIN.getName().equals(getPanioBean().getCurrentPlace().getName())
                   && Constants.BERLIN.getLatitude().equals(getPanioBean().getCurrentPlace().getLatitude())
                   && Constants.BERLIN.getLongitude().equals(getPanioBean().getCurrentPlace().getLongitude())) {
            // Without location permission nothing opens here; onRequestPermissionsResult opens the
            // dialog once permission is granted.
            if (locationPermissionGranted()) {
                startPlaceSearchPicker(Constants.DEFAULT_ZOOM);
            }
        }
        // On the first connection the bean is marked initialised, the header map is positioned and
        // the start screen is shown as a new fragment.
        if (!getPanioBean().isInitialized) {
            getPanioBean().isInitialized = true;
            updateHeaderMap();
            swapMainFragment(mStartNavigation, true);
        }
        // Later connections, e.g. after a recreate with the shared bean already initialised, still
        // need a fragment when none is on screen.
        if (mCurrentFragment == null) {
            swapMainFragment(mStartNavigation, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // request code 3: location permission
            case Constants.FINE_LOCATION_PERMISSION_REQUEST: {
                // An empty result array counts as not granted, so the dialog stays closed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPlaceSearchPicker(Constants.DEFAULT_ZOOM);
                }
            }
        }
    }

    public void startPlaceSearchPicker(float zoom) {
        if (getUtils().isSmallScreenHeight(this)) {
            // On screens with little height the activity is held in portrait while the dialog is
            // shown.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final PlaceSearchDialogFragment fragment = new PlaceSearchDialogFragment();
        fragment.setZoom(zoom);
        fragment.show(getFragmentManager(), "placeSearchPicker");
    }

    public void startPlacePicker(PanPlace place, boolean forceLocationLookup) {
        try {
            final PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            LatLngBounds latLngBounds = null;

            // Bounds come from the first source available: the device location when there is no
            // place, then the given place (both using Constants.DEFAULT_RADIUS), and finally the stored
            // bounds unless forceLocationLookup is set.
            if (place == null && getLocationFromGoogleApiClient() != null) {
                // use latLngBounds of user location
                latLngBounds = getUtils().calculateLatLngBounds(
                    new LatLng(getLocationFromGoogleApiClient().getLatitude(),
                        getLocationFromGoogleApiClient().getLongitude()), Constants.DEFAULT_RADIUS);
            }
            else if (place != null) {
                // or latLngBounds calculated from current place
                latLngBounds = getUtils().calculateLatLngBounds(place.getPosition(), Constants.DEFAULT_RADIUS);
            }
            else if (!forceLocationLookup) {
                // or latLngBounds from current location
                latLngBounds = getPanioBean().getCurrentLatLngBounds(this);
            }
            // When no source yields bounds, the picker builder uses its own default area.
            if (latLngBounds != null) {
                builder.setLatLngBounds(latLngBounds);
            }
            // The result returns through onActivityResult under REQUEST_PLACE_PICKER.
            startActivityForResult(builder.build(this), Constants.REQUEST_PLACE_PICKER);
        }
        catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // Raised when Google Play services are missing or need repair; the user only gets a
            // toast.
            Toast.makeText(this, "Can't load place!", Toast.LENGTH_LONG).show();
        }
    }

    private void triggerSignOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_sign_out_msg);
        builder.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Only the OK button signs out; cancel just closes the dialog.
                    doSignOut();
                }
            });
        builder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
        AnalyticsManager.sendScreenView("signOutDialog");
    }

    private void doSignOut() {
        SignInFragment fragment = (SignInFragment)
                getFragmentManager().findFragmentByTag(SignInFragment.class.getSimpleName());
        // The sign-out itself is done by the sign-in fragment, and only when it is visible; the
        // analytics event is sent regardless.
        if (fragment != null && fragment.isVisible()) {
           fragment.doSignOut();
        }
        AnalyticsManager.sendEvent(TAG, Constants.TRACKER_EVENT_CATEGORY_ACTION, "doSignOut");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the restore so the drawer indicator matches the drawer's actual state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer before leaving the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The DAO cleanup is keyed by the current user's id and runs before the superclass
        // teardown.
        getDao().cleanup(getPanioBean().getUser().getUserId());
        super.onDestroy();
    }

    private void initSettings() {
        initPanioBean();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The start-screen preference holds a navigation position as a string; "0" is the default.
        String startScreen = pref.getString(Constants.PREF_KEY_START_SCREEN, "0");
        if (!startScreen.isEmpty() || startScreen.length() >= 0) {
            mStartNavigation = Integer.valueOf(startScreen);
        }
        // Runs after initPanioBean because the restored location is written into that bean.
        restoreCurrentLocationFromPrefs();
    }

    private void initPanioBean() {
        // The bean is created only when none exists, so state shared with other activities
        // survives; the stored own user is used, or an empty PanUser if none is stored.
        if (getPanioBean() == null) {
            // use this bean for information which is shared between activities
            setPanioBean(new PanioBean());
            getPanioBean().setUser(getDao().getMyUser() == null ? new PanUser() : getDao().getMyUser());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Constants.STATE_TITLE, mTitle);
        // The subtitle is taken from the action bar at save time so the one actually shown
        // survives a recreate.
        if (getSupportActionBar() != null && getSupportActionBar().getSubtitle() != null) {
            mSubTitle = getSupportActionBar().getSubtitle().toString();
        }
        outState.putString(Constants.STATE_SUBTITLE, mSubTitle);
        // Saving instance state also persists the current bounds to preferences.
        saveCurrentLatLngBoundsInPrefs();
    }

    private void restoreActivityInstanceState(Bundle savedInstanceState) {
        mTitle = savedInstanceState.getString(Constants.STATE_TITLE);
        mSubTitle = savedInstanceState.getString(Constants.STATE_SUBTITLE);
    }

    private void saveCurrentLatLngBoundsInPrefs() {
        // Skipped while the place still has Constants.BERLIN's coordinates, so that default is
        // never written; a difference in either coordinate is enough to save.
        if (!getPanioBean().getCurrentPlace().getLatitude().equals(Constants.BERLIN.getLatitude())
         || !getPanioBean().getCurrentPlace().getLongitude().equals(Constants.BERLIN.getLongitude())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Constants.PREFS_CURRENT_BOUNDS_LATITUDE, getPanioBean().getCurrentPlace().getLatitude());
            editor.putString(Constants.PREFS_CURRENT_BOUNDS_LONGITUDE, getPanioBean().getCurrentPlace().getLongitude());
            // The radius is derived from the current bounds; restoreCurrentLocationFromPrefs
            // rebuilds the bounds from this radius and the saved centre.
            editor.putInt(Constants.PREFS_CURRENT_RADIUS,
                getUtils().calculateRadius(getPanioBean().getCurrentLatLngBounds(this)));
            editor.commit();
        }
    }

    private void restoreCurrentLocationFromPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both coordinates must be stored; otherwise the bean keeps its own current location.
        if (prefs.contains(Constants.PREFS_CURRENT_BOUNDS_LATITUDE) && prefs.contains(Constants.PREFS_CURRENT_BOUNDS_LONGITUDE)) {
            LatLng latLng = new LatLng(Double.valueOf(prefs.getString(Constants.PREFS_CURRENT_BOUNDS_LATITUDE, "")),
                                       Double.valueOf(prefs.getString(Constants.PREFS_CURRENT_BOUNDS_LONGITUDE, "")));
            // A missing radius defaults to 0.
            int radius = prefs.getInt(Constants.PREFS_CURRENT_RADIUS, 0);
            LatLngBounds latLngBounds = getUtils().calculateLatLngBounds(latLng, radius);
            Location location = new Location("preferences");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            // The location is set before the bounds, so the bounds rebuilt from the saved radius
            // are the last to be stored.
            getPanioBean().setCurrentLocation(location, this, false);
            getPanioBean().setCurrentLatLngBounds(latLngBounds, this);
        }
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public void loadPhotoListForGrid(String selectedTag, PanTagList tagList) {
        PhotosOfUserFragment photosOfUserFragment =
                (PhotosOfUserFragment) getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG);
        // The selected tag only takes effect when the user-photos fragment is visible; it is
        // stored in the bean and the list is reloaded with a null argument.
        if (photosOfUserFragment != null && photosOfUserFragment.isVisible()) {
            getPanioBean().setCurrentTag(selectedTag);
            photosOfUserFragment.loadPhotoListForUser(null);
        }
    }

    public GoogleMap getHeaderGoogleMap() {
        return mHeaderGoogleMap;
    }

    public Marker getHeaderMarker() {
        return mMarker;
    }
}
