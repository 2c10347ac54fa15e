/*
 * Shows the photo list of the calling grid full screen, one page per photo in a ViewPager, and
 * lets the user act on the photo on screen. onCreate builds the list once, from the shared bean or
 * a database cursor, and the pager makes each page fragment from its position alone; getPhoto and
 * onPhotoIsViewed are the public hooks left for those pages. Each time a page becomes current,
 * showPhotoDetails puts its title and owner in the action bar, triggers a view count and refreshes
 * the owner, map and like actions, at most once per visit thanks to mShownPosition. An optional
 * slideshow steps one page every SLIDESHOW_INTERVAL through a Handler. It is rescheduled in
 * onResume and cancelled in onPause, and it ends for good on a drag or at the last page; its flag
 * and the current page survive recreation through the saved state.
 */
package com.obsano.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obsano.PanioActivity;
import com.obsano.R;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanTagList;
import com.obsano.data.PanUser;
import com.obsano.data.PanioBean;
import com.obsano.data.PanioDAO;
import com.obsano.fragment.PhotoDetailFragment;
import com.obsano.fragment.PhotoMapDialogFragment;
import com.obsano.util.AnalyticsManager;
import com.obsano.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Full screen viewer: pages through the photo list of the grid that opened it, one
 * PhotoDetailFragment a page, optionally as a slideshow.
 */
public class ShowPhotoViewPagerActivity extends PanioActivity {
    /**
     * Also passed as the category of every analytics event this activity sends.
     */
    public static final String TAG = ShowPhotoViewPagerActivity.class.getSimpleName();

    // time a photo is shown during the slideshow
    private static final long SLIDESHOW_INTERVAL = 4000;

    private ViewPager mViewPager;
    private List<PanPhoto> mPhotoList;
    /**
     * When the caller sets this, the owner action finishes this activity instead of opening the
     * owner's photos again.
     */
    private boolean mBackToPreviousActivity;
    /**
     * Read by onResume to schedule the next step and saved with the instance state, so a rotation
     * keeps a running slideshow going.
     */
    private boolean mSlideshowRunning;
    // the position whose details are shown in the action bar and menu
    private int mShownPosition = -1;

    /**
     * Created on the thread running onCreate, the main thread, so mSlideshowStep runs there and
     * may move the ViewPager.
     */
    private final Handler mSlideshowHandler = new Handler();
    /**
     * Each run moves one page forward with animation and reposts itself; on the last page it only
     * clears the flag. With 5 photos started at position 2, it shows pages 3 and 4 and then stops.
     */
    private final Runnable mSlideshowStep = new Runnable() {
        @Override
        public void run() {
            if (mViewPager.getCurrentItem() < mPhotoList.size() - 1) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                mSlideshowHandler.postDelayed(this, SLIDESHOW_INTERVAL);
            } else {
                mSlideshowRunning = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo_view_pager);

        // The starting intent must carry extras, since getExtras() is used without a null check.
        Bundle extras = getIntent().getExtras();
        int position = extras.getInt(Constants.EXTRA_POSITION);
        mBackToPreviousActivity = extras.getBoolean(Constants.EXTRA_BACK_TO_PREVIOUS_ACTIVITY);
        mSlideshowRunning = extras.getBoolean(Constants.EXTRA_START_SLIDESHOW);
        // On recreation the saved page and slideshow flag win over the extras, so a rotation
        // neither jumps back to the tapped photo nor restarts a slideshow the user stopped.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(Constants.STATE_POSITION);
            mSlideshowRunning = savedInstanceState.getBoolean(Constants.STATE_SLIDE_SHOW_RUNNING);
        }

        // Built from the same mode and tag flag the grid used, so a grid position indexes the same
        // photo here.
        mPhotoList = getPhotoList(getPanioBean(), getDao(), extras.getInt(Constants.EXTRA_SHOW_PHOTOS_MODE),
                extras.getBoolean(Constants.EXTRA_IS_FILTERED_BY_TAG));

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mViewPager = (ViewPager) findViewById(R.id.photo_view_pager);
        // FragmentStatePagerAdapter keeps only the fragments near the current page alive and saves
        // the state of the others.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PhotoDetailFragment.create(position);
            }

            @Override
            public int getCount() {
                return mPhotoList.size();
            }
        });
        // Set before the listener is added, so this first jump does not reach onPageSelected and
        // the first page's details wait for onPhotoIsViewed.
        mViewPager.setCurrentItem(position);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPhotoDetails(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // paging by hand ends the slideshow
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    stopSlideshow();
                }
            }
        });
    }

    /**
     * The list the calling grid showed, in the same order: mode 4 the photos at the place, mode 3
     * the selected user's photos, modes 1 and 2 the stored photos, or the loaded list of a tag.
     */
    public static List<PanPhoto> getPhotoList(PanioBean bean, PanioDAO dao, int showPhotosMode, boolean isFilteredByTag) {
        if (showPhotosMode == Constants.MODE_SHOW_PHOTOS_AT_PLACE) {
            return bean.getPhotosAtPlaceList().toArrayList();
        } else if (showPhotosMode == Constants.MODE_SELECTED_USERS_PHOTOS) {
            return bean.getSelectedUserPhotoList().toArrayList();
        } else if (isFilteredByTag) {
            return showPhotosMode == Constants.MODE_MY_PHOTOS ?
                    bean.getMyPhotoList().toArrayList() : bean.getFavoritePhotoList().toArrayList();
        }
        // Otherwise the signed-in user's stored photos are read; the flag passed is true only for
        // MODE_MY_FAVORITE_PHOTOS.
        List<PanPhoto> photos = new ArrayList<PanPhoto>();
        Cursor cursor = dao.getPhotosCursor(bean.getUser().getUserId(),
                showPhotosMode == Constants.MODE_MY_FAVORITE_PHOTOS);
        // There is no moveToFirst, so the cursor is expected on its first row already; an empty
        // cursor counts as after the last row and gives an empty list.
        while (!cursor.isAfterLast()) {
            photos.add(PanPhoto.cursorToPhoto(cursor));
            cursor.moveToNext();
        }
        // The rows are copied into PanPhoto objects, so the cursor can be closed before returning.
        cursor.close();
        return photos;
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    public PanPhoto getPhoto(int position) {
        return mPhotoList.get(position);
    }

    /**
     * Called by each page once its photo is loaded; the details follow the page on screen.
     */
    public void onPhotoIsViewed() {
        showPhotoDetails(mViewPager.getCurrentItem());
    }

    private void showPhotoDetails(int position) {
        // onPageSelected and onPhotoIsViewed often report the same page; the guard keeps one visit
        // from triggering the view count twice, while coming back after another page counts again.
        if (position == mShownPosition) {
            return;
        }
        mShownPosition = position;
        PanPhoto photo = getPhoto(position);
        getSupportActionBar().setTitle(photo.getTitle());
        getSupportActionBar().setSubtitle(photo.getOwnerName());
        getAsync().triggerViewCount(photo);
        // Does nothing if the menu is not built yet; onCreateOptionsMenu calls it again once it
        // is.
        updatePhotoActions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_activity_show_photo_view_pager, menu);
        updatePhotoActions();
        return true;
    }

    /**
     * The owner action is enabled once the owner is loaded, the map action once the photo has
     * coordinates (loading them needs a session); like is offered signed in only.
     */
    private void updatePhotoActions() {
        // No menu yet, or no page shown yet (mShownPosition starts at -1).
        if (getMenu() == null || mShownPosition < 0) {
            return;
        }
        PanPhoto photo = getPhoto(mShownPosition);
        MenuItem ownerItem = getMenu().findItem(R.id.action_show_owner);
        // Disabled first; the async owner load is handed the item and the action bar.
        ownerItem.setEnabled(false);
        getAsync().loadUserDetailsForPhoto(photo, ownerItem, getSupportActionBar(), isConnected());

        MenuItem mapItem = getMenu().findItem(R.id.action_show_map);
        mapItem.setEnabled(getUtils().hasLocationDetails(photo));
        // Missing coordinates are fetched only with a session cookie; signed out, the map action
        // stays disabled.
        if (!mapItem.isEnabled() && isLoggedIn()) {
            getAsync().loadDetailsForPhoto(photo, mapItem, getPanioBean().getCookie(), isConnected());
        }
        getMenu().findItem(R.id.action_like).setVisible(isLoggedIn());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Uses the pager's current item rather than mShownPosition, and looks it up even for the
        // home button.
        PanPhoto photo = getPhoto(mViewPager.getCurrentItem());
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_show_owner) {
            onShowOwner(photo);
        } else if (itemId == R.id.action_show_map) {
            onShowMap(photo);
        } else if (itemId == R.id.action_like) {
            getAsync().likePhoto(photo, getPanioBean().getCookie(), isConnected());
            AnalyticsManager.sendEvent(TAG, Constants.TRACKER_EVENT_CATEGORY_ACTION, "like");
        } else if (itemId == R.id.action_favorite) {
            onFavoritePhoto(photo);
        }
        // Handled items still fall through, and the superclass's result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void onShowOwner(PanPhoto photo) {
        // opened from the owner's own photos: go back there
        if (mBackToPreviousActivity) {
            finish();
            return;
        }
        // A stored user is preferred; otherwise a minimal one with the photo's user id and owner
        // name is built for the intent.
        PanUser user = getDao().getUserById(photo.getUserId());
        if (user == null) {
            user = new PanUser(photo.getUserId());
            user.setUserName(photo.getOwnerName());
        }
        startActivity(getUtils().getShowPhotosOfUserIntent(this, user));
    }

    private void onShowMap(PanPhoto photo) {
        PhotoMapDialogFragment dialog = new PhotoMapDialogFragment();
        // getPosition returns null for a photo without coordinates.
        dialog.setMarkerLatLng(photo.getPosition());
        dialog.setDialogTitle(getUtils().getAddress(this, photo.getPosition(), true));
        dialog.setMarkerTitle(photo.getTitle());
        // Shown through the framework fragment manager, not the support one the pager uses.
        dialog.show(getFragmentManager(), "dialog");
    }

    private void onFavoritePhoto(PanPhoto photo) {
        // Signed in, the favourite goes through the server; signed out, the DAO changes it and the
        // toast is chosen from isFavorite after that call, so it reports the resulting state.
        if (isLoggedIn()) {
            getAsync().favoritePhoto(photo, getPanioBean().getCookie(), isConnected());
        } else {
            getDao().doPhotoFavoriteAction(photo);
            Toast.makeText(this, getString(photo.isFavorite() ? R.string.added_to_favorites
                    : R.string.removed_from_favorites), Toast.LENGTH_LONG).show();
        }
        AnalyticsManager.sendEvent(TAG, Constants.TRACKER_EVENT_CATEGORY_ACTION, "favorite photo");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a step already queued from being doubled; after a resume the next
        // page waits a full interval.
        if (mSlideshowRunning) {
            mSlideshowHandler.removeCallbacks(mSlideshowStep);
            mSlideshowHandler.postDelayed(mSlideshowStep, SLIDESHOW_INTERVAL);
        }
    }

    @Override
    protected void onPause() {
        // Stops the steps while hidden but keeps mSlideshowRunning, so onResume can go on.
        mSlideshowHandler.removeCallbacks(mSlideshowStep);
        super.onPause();
    }

    private void stopSlideshow() {
        mSlideshowRunning = false;
        mSlideshowHandler.removeCallbacks(mSlideshowStep);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager's current item, which can differ from mShownPosition while a page is
        // still loading.
        outState.putInt(Constants.STATE_POSITION, mViewPager.getCurrentItem());
        outState.putBoolean(Constants.STATE_SLIDE_SHOW_RUNNING, mSlideshowRunning);
    }

    /**
     * The viewer has no grid to reload.
     */
    @Override
    public void loadPhotoListForGrid(String photoListUrl, PanTagList tagList) {
    }
}
