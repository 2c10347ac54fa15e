package com.obsano.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obsano.PanioActivity;
import com.obsano.R;
import com.obsano.data.PanTagList;
import com.obsano.fragment.PhotoMapDialogFragment;
import com.obsano.fragment.PhotosAtPlaceFragment;
import com.obsano.fragment.PhotosOfUserFragment;
import com.obsano.util.AnalyticsManager;
import com.obsano.util.Constants;

/**
 * Activity that shows the photos for a given place or for a given user.
 */
public class ShowPhotosForPlaceOrUserActivity extends PanioActivity  {
    /**
     * Log and analytics tag; it is also the category sent with each analytics event from this
     * screen.
     */
    public static final String TAG = ShowPhotosForPlaceOrUserActivity.class.getSimpleName();

    // variables for normal startup mode
    private int mShowPhotosMode;
    private int mCustomBackgroundColor;
    private Toolbar mToolbar;

    // to keep the current fragment
    private Fragment mCurrentFragment = null;

    private SwipeRefreshLayout mSwipeRefreshLayout = null;

    /**
     * The starting intent must carry extras, since they are read without a null check. The extra
     * EXTRA_SHOW_PHOTOS_MODE must be MODE_SHOW_PHOTOS_AT_PLACE or MODE_SHOW_PHOTOS_OF_USER; every
     * menu action and the fragment choice depend on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photos_of_place_or_user);

        // collect intent extras
        Bundle extras = getIntent().getExtras();

        // reset tag filter if user id has changed
        if (getPanioBean().getCurrentTagList() != null && getPanioBean().getSelectedUser() != null &&
                getPanioBean().getCurrentTagList().getUserId() != getPanioBean().getSelectedUser().getUserId()) {
                // reset the tag map of the current taglist
                getPanioBean().getCurrentTagList().getTagMap().clear();
        }

        // get intent extras
        mShowPhotosMode = extras.getInt(Constants.EXTRA_SHOW_PHOTOS_MODE);
        // Bundle.getInt returns 0 when the extra is absent, and a ColorDrawable of 0 is fully
        // transparent, so the toolbar gets no visible background.
        mCustomBackgroundColor = extras.getInt(Constants.EXTRA_CUSTOM_BG_COLOR);

        // restore instance state if available
        if (savedInstanceState != null) {
            restoreActivityInstanceState(savedInstanceState);
        }

        // Create the fragment based on the show photos mode found in the intent extra
        // (4 = photos at a place, 5 = photos of a user)
        Fragment addFragment = null;
        // The mode is checked twice, once here for the fragment and once below for its tag. Both
        // checks must stay in step so that the fragment is registered under the tag that later
        // lookups use.
        if (mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_AT_PLACE) {
            // add the necessary fragment to the activity
            addFragment = PhotosAtPlaceFragment.create(false);

        } else if (mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_OF_USER) {
            // add fragment to show photos of the user
            addFragment = PhotosOfUserFragment.create(Constants.MODE_SELECTED_USERS_PHOTOS);
        }

        // isSlideshowEnabled and startSlideshow find the fragment only through this tag, so it
        // must be the TAG of the fragment that was created.
        final String addFragmentTag;
        // set the current fragment
        mCurrentFragment = addFragment;

        // Get the fragment tag
        if (mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_AT_PLACE) {
            // add the necessary fragment to the activity
            addFragmentTag = PhotosAtPlaceFragment.TAG;

        } else if (mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_OF_USER) {
            // add fragment to show photos of the user
            addFragmentTag = PhotosOfUserFragment.TAG;

        } else {
            addFragmentTag = null;
        }

        // Add the fragment to the activity, pass the tag too
        getFragmentManager().beginTransaction()
                .replace(R.id.photos_grid_activity_content, addFragment, addFragmentTag)
                .commit();

        // setup the action bar
        setupActionBar();
    }

    /**
     * The update helpers do nothing while getMenu() is null, so they run only after the menu is
     * inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_activity_show_photos_for_place_or_user, menu);

        updateFavoriteUserAction();

        updateShowMapAction();

        updateFilterByTagAction();

        return true;
    }

    /**
     * Favoriting applies only to a user, so the action is shown only in mode 5.
     */
    private void updateFavoriteUserAction() {
        if (getMenu() != null) {
            MenuItem actionFavoriteUser = getMenu().findItem(R.id.action_favorite_user);
            actionFavoriteUser.setEnabled(mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_OF_USER);
            actionFavoriteUser.setVisible(mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_OF_USER);
        }
    }

    /**
     * The map needs a selected place, so the action is shown only in mode 4.
     */
    private void updateShowMapAction() {
        if (getMenu() != null) {
            MenuItem actionShowMap = getMenu().findItem(R.id.action_show_map);
            actionShowMap.setEnabled(mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_AT_PLACE);
            actionShowMap.setVisible(mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_AT_PLACE);
        }
    }

    /**
     * Defaults to true when neither fragment is found or visible. Otherwise the visible fragment
     * decides.
     */
    private boolean isSlideshowEnabled() {
        boolean slideshowEnabled = true;

        if (getFragmentManager().findFragmentByTag(PhotosAtPlaceFragment.TAG) != null &&
                getFragmentManager().findFragmentByTag(PhotosAtPlaceFragment.TAG).isVisible()) {

            PhotosAtPlaceFragment fragment = (PhotosAtPlaceFragment) getFragmentManager().findFragmentByTag(PhotosAtPlaceFragment.TAG);
            if (slideshowEnabled) slideshowEnabled = fragment.getSlideshowEnabled();

        } else if (getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG) != null &&
                getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG).isVisible()) {

            PhotosOfUserFragment fragment = (PhotosOfUserFragment) getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG);
            if (slideshowEnabled) slideshowEnabled = fragment.getSlideshowEnabled();
        }

        return slideshowEnabled;
    }

    /**
     * Public so it can be called again once a tag list becomes available. When there is no current
     * tag list, the item keeps its state from the inflated menu.
     */
    public void updateFilterByTagAction() {
        // enable the filter tag action if necessary
        if (getPanioBean().getCurrentTagList() != null && getMenu() != null) {
            MenuItem actionFilterByTag = getMenu().findItem(R.id.action_filter_by_tag);
            actionFilterByTag.setEnabled(mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_OF_USER);
            actionFilterByTag.setVisible(mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_OF_USER);
        }
    }

    /**
     * Home returns true directly. The other items still fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_favorite_user) {
            onFavoriteUser();
        } else if (itemId == R.id.action_filter_by_tag) {
            getTagsDialog().show(getFragmentManager(), "dialog");
        } else if (itemId == R.id.action_show_map) {
            onShowMap();
        } else if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_start_slideshow) {
            // the slideshow should only be started if it is enabled
            if (isSlideshowEnabled())  {
                startSlideshow();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both slideshows start at position 0. If the fragment for the current mode is not found,
     * nothing happens apart from the analytics event.
     */
    protected void startSlideshow() {
        AnalyticsManager.sendEvent(TAG, Constants.TRACKER_EVENT_CATEGORY_ACTION, "slideshow");

        if (mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_AT_PLACE) {
            // show the slideshow for a place
            PhotosAtPlaceFragment fragment = (PhotosAtPlaceFragment)
                    getFragmentManager().findFragmentByTag(PhotosAtPlaceFragment.TAG);
            if (fragment != null) fragment.startPhotoViewPager(0, true);
        } else if (mShowPhotosMode == Constants.MODE_SHOW_PHOTOS_OF_USER) {
            // show the slideshow for a user
            PhotosOfUserFragment fragment = (PhotosOfUserFragment)
                    getFragmentManager().findFragmentByTag(PhotosOfUserFragment.TAG);
            if (fragment != null) {
                fragment.showPhotoViewPager(0, getPanioBean(), fragment.getShowPhotosMode(), true);
            }
        }
    }

    /**
     * Requires a selected place. The dialog title is the place's address, resolved from its
     * position.
     */
    private void onShowMap() {
        // show the selected place on a map dialog
        PhotoMapDialogFragment dialog = new PhotoMapDialogFragment();
        // set the marker LatLng & title
        dialog.setMarkerLatLng(getPanioBean().getSelectedPlace().getPosition());
        dialog.setDialogTitle(getUtils().getAddress(this,
                getPanioBean().getSelectedPlace().getPosition(), true));
        dialog.setMarkerTitle(getPanioBean().getSelectedPlace().getName());
        // show the dialog fragment
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * The analytics label is taken from the favorite flag before any change. If the user was not a
     * favorite, the label reads "added".
     */
    private void onFavoriteUser() {
        String actualAction = "";
        if (getPanioBean().getSelectedUser().isFavorite()) {
            actualAction = getString(R.string.removed_from_favorites);
        } else {
            actualAction = getString(R.string.added_to_favorites);
        }

        // check if logged in
        if (isLoggedIn()) {
            // start async task to add/delete favorite on the server
            getAsync().favoriteUser(getPanioBean().getSelectedUser(), getPanioBean().getCookie(), isConnected());
        } else {
            // add / remove from favorites locally
            getDao().doUserFavoriteAction(getPanioBean().getSelectedUser());
            // The flag is read again after the DAO call, so the toast reports the state that
            // results from it.
            if (getPanioBean().getSelectedUser().isFavorite()) {
                Toast.makeText(this, getString(R.string.added_to_favorites), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.removed_from_favorites), Toast.LENGTH_LONG).show();
            }
        }
        AnalyticsManager.sendEvent(TAG, Constants.TRACKER_EVENT_CATEGORY_ACTION, "User: " + actualAction);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Must run after setContentView so the toolbar can be found. The color comes from the intent
     * extra read in onCreate.
     */
    private void setupActionBar() {
        // Create and setup toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        // Display the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set the custom background color
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(mCustomBackgroundColor));
    }

    private void restoreActivityInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Applies only when the user-photos fragment is present and visible. Otherwise the bean's
     * current tag and tag list stay unchanged.
     */
    @Override
    public void loadPhotoListForGrid(String tag, PanTagList tagList) {
        // reloads the user photos filtered by the selected tag
        PhotosOfUserFragment photosOfUserFragment = (PhotosOfUserFragment)
                getFragmentManager().findFragmentByTag(PhotosOfUserFragment.class.getSimpleName());
        // check if the fragment is available
        if (photosOfUserFragment != null && photosOfUserFragment.isVisible()) {
            // store the last loaded tag name
            getPanioBean().setCurrentTag(tag);
            // store the tag list
            getPanioBean().setCurrentTagList(tagList);
            // load the photos for the new tag filtered user photos
            photosOfUserFragment.loadPhotoListForUser(null);
        }
    }

    /**
     * Does nothing until trySetupSwipeRefresh has found a refresh layout.
     */
    public void onRefreshingStateChanged(boolean refreshing) {
        // if we have a refresh layout, get status and update ui
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public void enableDisableSwipeRefresh(boolean enable) {
        // if we have a refresh layout, get status and update ui
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }

    /**
     * Call this only after a layout containing swipe_refresh_layout is in place. Until then the
     * refresh helpers above do nothing.
     */
    public void trySetupSwipeRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            super.trySetupSwipeRefresh(mSwipeRefreshLayout);
        }
    }

}
