/*
 * Shows nearby photos in a grid, either as place cards or as plain thumbnails, and opens a place
 * or the photo pager when an item is tapped. After the activity is created, init reads the mode,
 * binds a photo list already held in the shared PanioBean or creates an empty one and starts a
 * load. The action bar is then set, and a refresh load always follows. Each load builds a
 * PHOTOS_NEARBY_POPULAR URL from a bounding box and passes it to getAsync().loadPhotosAtPlace
 * together with the grid. prepareGridView binds the list's cursor to the grid and records whether
 * a slideshow can start.
 */
package com.obsano.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.obsano.R;
import com.obsano.activity.MainActivity;
import com.obsano.activity.ShowPhotoViewPagerActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.adapter.PanPhotoGridAdapter;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoList;
import com.obsano.data.PanPlace;
import com.obsano.data.PanUrlsEnum;
import com.obsano.data.PanioBean;
import com.obsano.util.Constants;

public class PhotosAtPlaceFragment extends PanioFragment {

	/**
	 * Arguments key for the card-mode flag written by create and read by init.
	 */
	private static final String ARG_MODE = "mode";
	public static final String TAG = PhotosAtPlaceFragment.class
			.getSimpleName();

	/**
	 * True shows place cards in card_grid_view and queries "places"; false shows thumbnails in
	 * photo_grid_view. Saved state overrides the argument.
	 */
	private boolean mIsPhotoPlacesCardViewMode = false;
	/**
	 * True when the host is ShowPhotosForPlaceOrUserActivity. The query box is then built around
	 * the bean's selected place instead of the current location, and the action bar shows that
	 * place's name.
	 */
	private boolean mIsShowPhotosPanoramioPlaceMode = false;
	/**
	 * Set by prepareGridView. It is true only when the bound cursor has at least one row, and it
	 * survives recreation through the saved state.
	 */
	private boolean mSlideshowEnabled = false;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * The flag goes into the arguments bundle so that init can still read it after the framework
	 * recreates the fragment through its no-argument constructor.
	 */
	public static Fragment create(boolean isPhotoPlacesMode) {
		Fragment result = new PhotosAtPlaceFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_MODE, isPhotoPlacesMode);
		result.setArguments(args);
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// a fragment restored after recreation is the current one, so MainActivity doesn't replace it
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setCurrentFragment(this);
		}
		// init must run first, because setupActionBar and refreshData read the mode flags that it
		// sets.
		init(savedInstanceState);
		setupActionBar();
		// Runs on every creation, even when init has already bound cached data or started its own
		// load. It passes isRefresh as true, so no progress dialog is shown.
		refreshData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_photo_grid, container, false);
	}

	private void init(Bundle savedInstanceState) {
		mIsPhotoPlacesCardViewMode = getArguments().getBoolean(ARG_MODE);
		mIsShowPhotosPanoramioPlaceMode = getActivity() instanceof ShowPhotosForPlaceOrUserActivity;
		// With restored state, whatever list the bean holds is bound. Next, if place, list and
		// bounds are all present, the cached list is bound. Otherwise a missing list is created
		// empty and loaded. If a list exists but the place or bounds are null, nothing is bound
		// here.
		if (savedInstanceState != null) {
			restoreFragmentInstanceState(savedInstanceState);
			prepareGridView(getGridView(), getPanioBean());
		} else if (getPanioBean().getCurrentPlace() != null
				&& getPanioBean().getPhotosAtPlaceList() != null
				&& getPanioBean().getCurrentLatLngBounds(getActivity()) != null) {
			prepareGridView(getGridView(), getPanioBean());
		} else if (getPanioBean().getPhotosAtPlaceList() == null) {
			getPanioBean().setPhotosAtPlaceList(new PanPhotoList());
			loadPhotosAtPlace();
		}
		setGridViewVisibility();
		trySetupSwipeRefresh();
	}

	private void trySetupSwipeRefresh() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(
				R.id.swipe_refresh_layout);
		if (mSwipeRefreshLayout != null) {
			// Shows the refresh spinner at once. The host activity is then given its own chance to
			// configure the layout.
			mSwipeRefreshLayout.setRefreshing(true);
			if (getActivity() instanceof MainActivity)
				((MainActivity) getActivity()).trySetupSwipeRefresh();
			else if (getActivity() instanceof ShowPhotosForPlaceOrUserActivity)
				((ShowPhotosForPlaceOrUserActivity) getActivity())
						.trySetupSwipeRefresh();
			// A pull-to-refresh reloads through refreshData, so it shows no progress dialog.
			mSwipeRefreshLayout
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							refreshData();
						}
					});
		}
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return mSwipeRefreshLayout;
	}

	private void restoreFragmentInstanceState(Bundle savedInstanceState) {
		mIsPhotoPlacesCardViewMode = savedInstanceState
				.getBoolean(Constants.STATE_PHOTO_PLACES_MODE);
		mSlideshowEnabled = savedInstanceState.getBoolean(Constants.STATE_SLIDE_SHOW_ENABLED);
	}

	private void setGridViewVisibility() {
		// When offline, the grid for the current mode is replaced in place by the no_internet
		// layout.
		int gridlayout = R.layout.no_internet;
		if (!getPanioActivity().isConnected()) {
			int gridRes = mIsPhotoPlacesCardViewMode ? R.id.card_grid_view
					: R.id.photo_grid_view;
			View replacedView = getActivity().findViewById(gridRes);
			replaceView(gridlayout, replacedView);
		}
	}

	// Swaps the grid of the other mode for the one matching the current mode
	private GridView getGridView() {
		int gridlayout = mIsPhotoPlacesCardViewMode ? R.layout.grid_view_cards
				: R.layout.grid_view_photos;
		// Example in card mode: photo_grid_view is looked up and swapped for grid_view_cards, then
		// card_grid_view is returned. If the other grid is absent, nothing is swapped and the
		// existing grid is returned.
		int gridRes = mIsPhotoPlacesCardViewMode ? R.id.photo_grid_view
				: R.id.card_grid_view;
		View replacedView = getActivity().findViewById(gridRes);
		replaceView(gridlayout, replacedView);
		gridRes = mIsPhotoPlacesCardViewMode ? R.id.card_grid_view
				: R.id.photo_grid_view;
		return (GridView) getActivity().findViewById(gridRes);
	}

	private void replaceView(int gridlayout, View replacedView) {
		if (replacedView != null) {
			ViewGroup parent = (ViewGroup) replacedView.getParent();
			// The child index is kept so that the new view takes the old one's slot. Inflating
			// against the parent without attaching gives it that parent's layout params.
			int index = parent.indexOfChild(replacedView);
			parent.removeView(replacedView);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			replacedView = inflater.inflate(gridlayout, parent, false);
			parent.addView(replacedView, index);
		}
	}

	private void setupActionBar() {
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// Only place mode sets a title. The subtitle reads the selected place, which must be
		// non-null here.
		if (mIsShowPhotosPanoramioPlaceMode) {
			getSupportActionBar().setTitle(R.string.panoramio_place);
			getSupportActionBar().setSubtitle(
					getPanioBean().getSelectedPlace().getName());
		}
	}

	public void refreshData() {
		triggerLoadPhotosAtPlace(true);
	}

	private void loadPhotosAtPlace() {
		// An empty list triggers a fetch. A non-empty list is bound as it is.
		if (getPanioBean().getPhotosAtPlaceList().size() == 0) {
			Log.i(TAG, "Loading photos at current location...");
			triggerLoadPhotosAtPlace(false);
		} else {
			prepareGridView(getGridView(), getPanioBean());
		}
	}

	private void triggerLoadPhotosAtPlace(boolean isRefresh) {
		// Outside place mode with no known current place, location updates start and the current
		// location is set before loadPhotosForLocation reads the bounds.
		if (!mIsShowPhotosPanoramioPlaceMode
				&& getPanioBean().getCurrentPlace() == null) {
			getPanioActivity().startLocationUpdates();
			getPanioBean().setCurrentLocation(
					getPanioActivity().getLoadLocation(), getActivity(), false);
		}
		ProgressDialog progDlg = null;
		// Only a first load gets a progress dialog, because a refresh already shows the swipe
		// spinner.
		if (!isRefresh) {
			progDlg = getUtils().createProgressDialog(getActivity(),
					R.string.loading);
		}
		loadPhotosForLocation(progDlg);
	}

	private void loadPhotosForLocation(ProgressDialog progDlg) {
		String url;
		if (mIsShowPhotosPanoramioPlaceMode) {
			// The box is sized by the 2000.0 passed in and centred on the selected place. The URL
			// takes longitudes before latitudes, southwest before northeast, with a limit of 100.
			LatLngBounds latLngBounds = getUtils().calculateLatLngBounds(
					getPanioBean().getSelectedPlace().getPosition(), 2000.0);
			url = String.format(PanUrlsEnum.PHOTOS_NEARBY_POPULAR.toString(),
					"public", "0", 100,
							latLngBounds.southwest.longitude,
							latLngBounds.southwest.latitude,
							latLngBounds.northeast.longitude,
							latLngBounds.northeast.latitude, "false");
		} else {
			LatLngBounds latLngBounds = getPanioBean().getCurrentLatLngBounds(
					getActivity());
			String slimit;
			// Mobile data always uses 50. Otherwise cards use 100 and photos 200, so photo mode on
			// a non-mobile connection requests "200".
			if (getPanioActivity().isConnectedMobile())
				slimit = "50";
			else if (mIsPhotoPlacesCardViewMode) {
				slimit = "100";
			} else {
				slimit = "200";
			}
			url = String
					.format(PanUrlsEnum.PHOTOS_NEARBY_POPULAR.toString(),
									mIsPhotoPlacesCardViewMode ? "places"
											: "public", "0", slimit,
									latLngBounds.southwest.longitude,
									latLngBounds.southwest.latitude,
									latLngBounds.northeast.longitude,
									latLngBounds.northeast.latitude, "true");
		}

		// getGridView swaps views again, so the grid passed on always matches the current mode.
		getAsync().loadPhotosAtPlace(url, getGridView(), progDlg,
				getPanioActivity().isConnected());
	}

	public void prepareGridView(GridView gridView, PanioBean bean) {
		// The activity is null once the fragment is detached, and binding is then skipped.
		if (this.getPanioActivity() != null) {
			setGridViewVisibility();
			// Final so the click listener can reposition the same cursor that the adapter uses.
			final MatrixCursor matrixCursor = bean.getPhotosAtPlaceList()
					.getMatrixCursor();
			gridView.setAdapter(new PanPhotoGridAdapter(getPanioActivity(),
					matrixCursor, mIsPhotoPlacesCardViewMode));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Card mode moves the cursor to the tapped row and turns it into a PanPhoto.
					// Photo mode opens the pager at that position without a slideshow.
					if (mIsPhotoPlacesCardViewMode) {
						matrixCursor.moveToPosition(position);
						showPhotosAtSelectedPlace(
								PanPhoto.cursorToPhoto(matrixCursor), view);
					} else {
						startPhotoViewPager(position, false);
					}
				}
			});
			mSlideshowEnabled = matrixCursor.getCount() > 0;
		}
	}

	public boolean getSlideshowEnabled() {
		return mSlideshowEnabled;
	}

	/**
	 * The place name comes from the card text and the coordinates from the photo. The photo map is
	 * cleared before the new activity opens. The text background is cast to ColorDrawable, so the
	 * card must give it a colour background.
	 */
	private void showPhotosAtSelectedPlace(PanPhoto panPhoto, View view) {
		TextView textView = (TextView) view.findViewById(R.id.card_view_text);
		ColorDrawable drawable = (ColorDrawable) textView.getBackground();
		getPanioBean().setSelectedPlace(new PanPlace());
		getPanioBean().getSelectedPlace().setName(
				textView.getText().toString());
		getPanioBean().getSelectedPlace().setLongitude(panPhoto.getLongitude());
		getPanioBean().getSelectedPlace().setLatitude(panPhoto.getLatitude());
		getPanioBean().getPhotosAtPlaceList().getPhotoMap().clear();
		Intent pagerIntent = new Intent(getPanioActivity(),
				ShowPhotosForPlaceOrUserActivity.class);
		Bundle b = new Bundle();
		b.putInt(Constants.EXTRA_SHOW_PHOTOS_MODE, Constants.MODE_SHOW_PHOTOS_AT_PLACE);
		b.putBoolean(Constants.EXTRA_BACK_TO_PREVIOUS_ACTIVITY, false);
		b.putInt(Constants.EXTRA_CUSTOM_BG_COLOR, getUtils()
				.getDefaultColor(getActivity(), drawable,
						getPanioActivity().isPro()));
		pagerIntent.putExtras(b);
		startActivity(pagerIntent);
	}

	/**
	 * The position indexes the list that the pager shows. The result returns under
	 * REQUEST_VIEW_PAGER, and the back flag is set only outside place mode.
	 */
	public void startPhotoViewPager(int position, boolean startSlideshow) {
		Intent pagerIntent = new Intent(getPanioActivity(),
				ShowPhotoViewPagerActivity.class);
		Bundle b = new Bundle();
		b.putInt(Constants.EXTRA_POSITION, position);
		b.putInt(Constants.EXTRA_SHOW_PHOTOS_MODE, Constants.MODE_SHOW_PHOTOS_AT_PLACE);
		b.putBoolean(Constants.EXTRA_START_SLIDESHOW, startSlideshow);
		if (!mIsShowPhotosPanoramioPlaceMode)
			b.putBoolean(Constants.EXTRA_BACK_TO_PREVIOUS_ACTIVITY, false);
		pagerIntent.putExtras(b);
		startActivityForResult(pagerIntent, Constants.REQUEST_VIEW_PAGER);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back by restoreFragmentInstanceState.
		outState.putBoolean(Constants.STATE_PHOTO_PLACES_MODE, mIsPhotoPlacesCardViewMode);
		outState.putBoolean(Constants.STATE_SLIDE_SHOW_ENABLED, mSlideshowEnabled);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Location updates are stopped here and also in onPause.
		getPanioActivity().stopLocationUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		getPanioActivity().stopLocationUpdates();
	}
}
