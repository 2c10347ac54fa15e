/*
 * Shows a grid of photos in one of three modes fixed when the fragment is created: the user's own
 * photos, their favorites, or the photos of a selected user. onActivityCreated reads the mode,
 * hooks up pull-to-refresh and sets the action bar. Each onResume then either starts an async
 * network load or builds the grid from stored data through prepareGridView. prepareGridView swaps
 * the grid's adapter to a new cursor, keeps it in mCursor and closes the previous one. Tapping a
 * cell records its position and opens the photo pager; the position and slideshow flag survive
 * recreation through the saved state.
 */
package com.obsano.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obsano.R;
import com.obsano.activity.MainActivity;
import com.obsano.activity.ShowPhotoViewPagerActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.adapter.PanPhotoGridAdapter;
import com.obsano.data.PanioBean;
import com.obsano.util.Constants;

import java.util.HashMap;

public class PhotosOfUserFragment extends PanioFragment {

	public final static String	TAG				     = PhotosOfUserFragment.class.getSimpleName();
	private SwipeRefreshLayout	swipeRefreshLayout;
	/**
	 * Cursor behind the grid's current adapter in the all-photos and selected-user cases; in the
	 * tag-filtered case it is the database cursor, not the one shown.
	 */
	private Cursor				mCursor				 = null;
	/**
	 * Index of the last tapped cell. It is reset to 0 before every network load and used by
	 * determineGridPosition to scroll back after a rebuild.
	 */
	private int					mGridPosition		 = 0;
	private static final String	ARG_SHOW_PHOTOS_MODE = "showPhotosMode";
	/**
	 * Assigned only by prepareGridView in the own and favorite modes, so in the selected-user mode
	 * it keeps false and the pager is told the list is tag-filtered.
	 */
	private boolean				isAllPhotosMode		 = false;
	private int				 mShowPhotosMode;
	/**
	 * True when mCursor has at least one row after the last prepareGridView call.
	 */
	private boolean			 mSlideshowEnabled		= false;

	/**
	 * The mode goes into the arguments Bundle so that it is still there when the framework
	 * recreates the fragment; init reads it back.
	 */
	public static Fragment create(int showPhotosMode) {

		Fragment fragment = new PhotosOfUserFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SHOW_PHOTOS_MODE, showPhotosMode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// init must run first, because setupActionBar branches on mShowPhotosMode, which init
		// assigns.
		init(savedInstanceState);
		setupActionBar();
		if (this.getActivity() instanceof MainActivity) {
			((MainActivity) this.getActivity()).setCurrentFragment(this);
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Runs on every resume, so returning from the pager rebuilds the grid from the current
		// data.
		loadData();
	}

	private void init(Bundle savedInstanceState) {

		// Saved state, read just below under the same key, overrides this value when present.
		mShowPhotosMode = getArguments().getInt(ARG_SHOW_PHOTOS_MODE);

		if (savedInstanceState != null) {
			restoreFragmentInstanceState(savedInstanceState);
		}
		trySetupSwipeRefresh();
	}

	private void trySetupSwipeRefresh() {

		// The refresh layout is looked up in the activity's views, not the fragment's. If it is
		// absent, neither the listener nor the host setup is installed.
		swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(
				R.id.swipe_refresh_layout);
		if (swipeRefreshLayout != null) {

			if (this.getActivity() instanceof MainActivity) {

				((MainActivity) this.getActivity()).trySetupSwipeRefresh();

			} else if (this.getActivity() instanceof ShowPhotosForPlaceOrUserActivity) {

				final ShowPhotosForPlaceOrUserActivity activity = ((ShowPhotosForPlaceOrUserActivity) this.getActivity());
				activity.trySetupSwipeRefresh();
				activity.enableDisableSwipeRefresh(true);
			}

			// A pull calls refreshData, which loads from the network whatever is already stored.
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {

					refreshData();
				}
			});
			if (this.getActivity() instanceof MainActivity) {
				((MainActivity) this.getActivity()).updateRefreshAction();
			}
		}
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {

		return this.swipeRefreshLayout;
	}

	// Modes: 1 = own photos, 2 = favorite photos, 3 = photos of the selected user
	private void loadData() {

		if (mShowPhotosMode == Constants.MODE_MY_PHOTOS) {
			loadDataForMyPhotos(false);
		} else if (mShowPhotosMode == Constants.MODE_MY_FAVORITE_PHOTOS) {
			loadDataForFavoritePhotos(false);
		} else if (mShowPhotosMode == Constants.MODE_SELECTED_USERS_PHOTOS) {
			loadDataForPhotosOfSelectedUser(false);
		}
	}

	/**
	 * Loads from the network when refreshing, or when both the cursor and the in-memory list are
	 * empty. Otherwise it builds the grid from the list it already holds.
	 */
	private void loadDataForPhotosOfSelectedUser(boolean isRefresh) {

		// Only this mode reuses an existing cursor; modes 1 and 2 count the stored photos again on
		// every load.
		if (mCursor == null) {
			mCursor = getPanioBean().getSelectedUserPhotoList().getMatrixCursor();
		}
		ProgressDialog progDlg = null;

		// A progress dialog is created only for a normal load; on refresh null is passed on.
		if (!isRefresh) {
			progDlg = getUtils().createProgressDialog(this.getActivity(),
					R.string.loading);
		}
		if (isRefresh
				|| (mCursor.getCount() == 0 && getPanioBean().getSelectedUserPhotoList().isEmpty())) {
			// This mode defaults to the popular tag, while the own-photos mode defaults to
			// TAG_ALL.
			if (getPanioBean().getCurrentTag() == null) {
				getPanioBean().setCurrentTag(Constants.TAG_POPULAR);
			}
			loadPhotoListForUser(progDlg);
		} else {
			prepareGridView(getGridView(), getPanioBean(), mShowPhotosMode, false);
		}
	}

	private void loadDataForMyPhotos(boolean isRefresh) {

		// Only counted here, so the grid's cursor stays open until prepareGridView replaces it.
		Cursor cursor = getDao().getPhotosCursor(getPanioBean().getUser().getUserId(), false);
		int storedCount = cursor.getCount();
		cursor.close();

		ProgressDialog progDlg = null;
		if (!isRefresh) {
			progDlg = getUtils().createProgressDialog(this.getActivity(),
					R.string.loading);
		}

		// Fetches only when nothing is stored and the user is logged in. A logged-out user with no
		// stored photos gets the grid built from the empty cursor.
		if (isRefresh || (storedCount == 0 && getPanioActivity().isLoggedIn())) {

			if (getPanioBean().getCurrentTag() == null) {
				getPanioBean().setCurrentTag(Constants.TAG_ALL);
			}
			loadPhotoListForUser(progDlg);
		} else {
			prepareGridView(getGridView(), getPanioBean(), mShowPhotosMode, false);
		}
	}

	private void loadDataForFavoritePhotos(boolean isRefresh) {

		int storedCount = getDao().getFavoritePhotoCount();

		ProgressDialog progDlg = null;
		if (!isRefresh) {
			progDlg = getUtils().createProgressDialog(this.getActivity(),
					R.string.loading);
		}

		if (isRefresh || (storedCount == 0 && getPanioActivity().isLoggedIn())) {
			mGridPosition = 0;
			// Starts the async favorites load, then the grid is built at once from the favorites
			// already stored.
			getAsync().loadFavPhotosForUser(getPanioBean().getUser().getUserId(),
					getGridView(), getPanioBean().getFavoritePhotoList(), progDlg,
					getPanioActivity().isConnected());
			prepareGridView(getGridView(), getPanioBean(), mShowPhotosMode, false);
		} else {
			prepareGridView(getGridView(), getPanioBean(), mShowPhotosMode, false);
		}
	}

	/**
	 * Resets the grid position so a fresh list starts at the top. It uses the logged-in user's id
	 * for the own and favorite modes and the selected user's id otherwise; any other mode starts
	 * no load.
	 */
	public void loadPhotoListForUser(ProgressDialog progDlg) {

		mGridPosition = 0;
		if (mShowPhotosMode == Constants.MODE_MY_PHOTOS
				|| mShowPhotosMode == Constants.MODE_MY_FAVORITE_PHOTOS) {

			getAsync().loadPhotoListForUser(getPanioBean().getUser().getUserId(),
					getGridView(), getPanioBean().getCurrentTag(), mShowPhotosMode,
					progDlg, getPanioBean().getCurrentLocation(),
					getPanioActivity().isConnected());

		} else if (mShowPhotosMode == Constants.MODE_SELECTED_USERS_PHOTOS) {

			getAsync().loadPhotoListForUser(getPanioBean().getSelectedUser().getUserId(),
					getGridView(), getPanioBean().getCurrentTag(), mShowPhotosMode,
					progDlg, getPanioBean().getCurrentLocation(),
					getPanioActivity().isConnected());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_photo_grid, container, false);
	}

	/**
	 * In the own and favorite modes it reopens the database cursor for the user's photos, passing
	 * true for favorites. The selected-user mode always shows the matrix cursor of the in-memory
	 * list.
	 */
	public void prepareGridView(final GridView gridView, PanioBean panioBean,
			final int photosOfUserMode, boolean isInValidateGridView) {

		if (isInValidateGridView) {
			gridView.invalidateViews();
		}
		// The cursor of the grid's last adapter, closed once the new adapter is set.
		final Cursor previousCursor = this.mCursor;
		if (photosOfUserMode == Constants.MODE_MY_PHOTOS) {
			this.mCursor = getDao().getPhotosCursor(getPanioBean().getUser().getUserId(),
					false);
		} else if (photosOfUserMode == Constants.MODE_MY_FAVORITE_PHOTOS) {
			this.mCursor = getDao().getPhotosCursor(getPanioBean().getUser().getUserId(),
					true);
		}

		if (photosOfUserMode == Constants.MODE_MY_PHOTOS
				|| photosOfUserMode == Constants.MODE_MY_FAVORITE_PHOTOS) {
			// Example: a null tag or TAG_ALL gives true and shows the database cursor; any other
			// tag gives false and shows the tag-filtered list's matrix cursor.
			isAllPhotosMode = (getPanioBean().getCurrentTag() == null || getPanioBean()
					.getCurrentTag().equals(Constants.TAG_ALL));
			Cursor cursor;
			if (isAllPhotosMode) {
				cursor = this.mCursor;
			} else if (photosOfUserMode == Constants.MODE_MY_PHOTOS) {
				cursor = getPanioBean().getMyPhotoList().getMatrixCursor();
			} else if (photosOfUserMode == Constants.MODE_MY_FAVORITE_PHOTOS) {
				cursor = getPanioBean().getFavoritePhotoList().getMatrixCursor();
			} else {
				cursor = null;
			}
			gridView.setAdapter(new PanPhotoGridAdapter(this.getActivity(), cursor, false));
			determineGridPosition(gridView, cursor.getCount());

		} else if (photosOfUserMode == Constants.MODE_SELECTED_USERS_PHOTOS) {
			this.mCursor = getPanioBean().getSelectedUserPhotoList().getMatrixCursor();
			gridView.setAdapter(new PanPhotoGridAdapter(this.getActivity(), mCursor, false));
			determineGridPosition(gridView, mCursor.getCount());
		}
		// Closing comes after setAdapter, so the old adapter is already detached. The identity
		// check keeps a cursor that is still in use from being closed.
		if (previousCursor != null && previousCursor != this.mCursor) {
			previousCursor.close();
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Remembered so that the rebuild on resume scrolls back near this cell.
				mGridPosition = position;
				showPhotoViewPager(position, getPanioBean(), photosOfUserMode, false);
			}
		});
		// This counts mCursor rather than the cursor shown, so with a tag filter it reflects the
		// user's stored photos.
		mSlideshowEnabled = (this.mCursor.getCount() > 0);
	}

	public boolean getSlideshowEnabled() {

		return mSlideshowEnabled;
	}

	private void determineGridPosition(GridView gridView, int cursorCount) {

		if (mGridPosition != 0) {
			// Selection lands six cells before the remembered one when that stays positive.
			// Example: 10 gives 4, while 6 gives 6 because 0 is not greater than 0; a position of
			// 0 skips scrolling.
			gridView.setSelection((mGridPosition - 6 > 0) ? (mGridPosition - 6)
					: (mGridPosition));
		}
	}

	public void showPhotoViewPager(int position, PanioBean panioBean,
			int photosOfUserMode, boolean startSlideshow) {

		Intent intent = new Intent(getActivity(), ShowPhotoViewPagerActivity.class);
		Bundle args = new Bundle();

		args.putInt(Constants.EXTRA_POSITION, position);
		args.putInt(Constants.EXTRA_SHOW_PHOTOS_MODE, photosOfUserMode);
		// True only when the host activity's simple class name matches
		// ShowPhotosForPlaceOrUserActivity.
		args.putBoolean(Constants.EXTRA_BACK_TO_PREVIOUS_ACTIVITY, getActivity().getClass()
				.getSimpleName().equals(ShowPhotosForPlaceOrUserActivity.class
				.getSimpleName()));
		args.putBoolean(Constants.EXTRA_IS_FILTERED_BY_TAG, !isAllPhotosMode);
		args.putBoolean(Constants.EXTRA_START_SLIDESHOW, startSlideshow);
		intent.putExtras(args);
		startActivity(intent);
	}

	private void setupActionBar() {

		// The favorites mode gets no tag menu; the other two modes set up tags before the title.
		if (mShowPhotosMode == Constants.MODE_MY_FAVORITE_PHOTOS) {
			updateActionBar(getString(R.string.favorite_photos), getPanioBean().getUser()
					.getUserName());

		} else if (mShowPhotosMode == Constants.MODE_MY_PHOTOS) {
			setupTagsDialog();
			updateActionBar(getString(R.string.my_photos), getPanioBean().getUser()
					.getUserName());

		} else if (mShowPhotosMode == Constants.MODE_SELECTED_USERS_PHOTOS) {
			setupTagsDialog();

			// Falls back to the numeric user id as the subtitle when the name is null.
			String userName = (getPanioBean().getSelectedUser().getUserName() == null ? String
					.valueOf(getPanioBean().getSelectedUser().getUserId())
					: getPanioBean().getSelectedUser().getUserName());
			updateActionBar(getString(R.string.photos_of), userName);
		}
	}

	public int getShowPhotosMode() {

		return mShowPhotosMode;
	}

	private void setupTagsDialog() {

		// Reuses a non-empty tag list already held. Otherwise it defaults the current tag and
		// starts an async tag load with the mode's default tags; the favorites mode does nothing
		// here.
		if (getPanioBean().getCurrentTagList() != null
				&& !getPanioBean().getCurrentTagList().getTagMap().isEmpty()) {
			getPanioActivity().initTagListActionBarMenu(getPanioBean().getCurrentTagList());
		} else {

			if (mShowPhotosMode == Constants.MODE_MY_PHOTOS) {

				if (getPanioBean().getCurrentTag() == null) {
					getPanioBean().setCurrentTag(Constants.TAG_ALL);
				}

				getAsync().loadTagListForUser(getPanioBean().getUser(),
						getPanioBean().getCurrentTagList(),
						getDefaultTagsByPhotoListType(), getPanioActivity().isConnected());

			} else if (mShowPhotosMode == Constants.MODE_SELECTED_USERS_PHOTOS) {

				if (getPanioBean().getCurrentTag() == null) {
					getPanioBean().setCurrentTag(Constants.TAG_POPULAR);
				}

				getAsync().loadTagListForUser(getPanioBean().getSelectedUser(),
						getPanioBean().getCurrentTagList(),
						getDefaultTagsByPhotoListType(), getPanioActivity().isConnected());
			}
		}
	}

	/**
	 * The selected-user mode gets only the popular tag, own photos get all and popular, and any
	 * other mode gets an empty map.
	 */
	private HashMap<String, String> getDefaultTagsByPhotoListType() {

		HashMap<String, String> defaultTags = new HashMap<String, String>();

		if (mShowPhotosMode == Constants.MODE_SELECTED_USERS_PHOTOS) {
			defaultTags.put(Constants.TAG_POPULAR, getString(R.string.most_popular));
		} else if (mShowPhotosMode == Constants.MODE_MY_PHOTOS) {
			defaultTags.put(Constants.TAG_ALL, getString(R.string.all_photos));
			defaultTags.put(Constants.TAG_POPULAR, getString(R.string.most_popular));
		}
		return defaultTags;
	}

	private void updateActionBar(String title, String subTitle) {

		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subTitle);
	}

	private GridView getGridView() {

		// Looked up in the activity on each call, so it finds the grid only while the fragment's
		// layout is attached.
		return (GridView) getActivity().findViewById(R.id.photo_grid_view);
	}

	/**
	 * Same dispatch as loadData, but with isRefresh true, which forces a network load and skips
	 * the progress dialog.
	 */
	public void refreshData() {

		if (mShowPhotosMode == Constants.MODE_MY_PHOTOS) {
			loadDataForMyPhotos(true);
		} else if (mShowPhotosMode == Constants.MODE_MY_FAVORITE_PHOTOS) {
			loadDataForFavoritePhotos(true);
		} else if (mShowPhotosMode == Constants.MODE_SELECTED_USERS_PHOTOS) {
			loadDataForPhotosOfSelectedUser(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Saved under the argument's key, so restoreFragmentInstanceState overrides the value read
		// from the arguments.
		outState.putInt(ARG_SHOW_PHOTOS_MODE, mShowPhotosMode);
		outState.putInt(Constants.STATE_GRID_POSITION, mGridPosition);
		outState.putBoolean(Constants.STATE_SLIDE_SHOW_ENABLED, mSlideshowEnabled);
	}

	private void restoreFragmentInstanceState(Bundle savedInstanceState) {

		this.mShowPhotosMode = savedInstanceState.getInt(ARG_SHOW_PHOTOS_MODE);
		this.mGridPosition = savedInstanceState.getInt(Constants.STATE_GRID_POSITION);
		this.mSlideshowEnabled = savedInstanceState.getBoolean(Constants.STATE_SLIDE_SHOW_ENABLED);
	}

}
