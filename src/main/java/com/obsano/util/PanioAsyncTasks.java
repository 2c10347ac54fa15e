package com.obsano.util;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.obsano.PanioActivity;
import com.obsano.R;
import com.obsano.activity.MainActivity;
import com.obsano.activity.SettingsActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.adapter.PanUserListAdapter;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoList;
import com.obsano.data.PanTagList;
import com.obsano.data.PanUrlsEnum;
import com.obsano.data.PanUser;
import com.obsano.data.PanioDAO;
import com.obsano.fragment.PhotosAtPlaceFragment;
import com.obsano.fragment.PhotosOfUserFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * this class will handle all the background tasks related to network requests for the Panio app
 */
public class PanioAsyncTasks {
	
	private static final String TAG = PanioAsyncTasks.class.getSimpleName();
	
	/**
	 * Page counters are static, so every instance shares them. The favorite-photo and
	 * favorite-user URLs read these rather than a parameter, and each is reset to 1 once paging
	 * for its list ends.
	 */
	private static int mCurrentFavPhotoPage = 1;
	private static int mCurrentFavUserPage = 1;
	
	private PanioActivity mPanioActivity;
	private SettingsActivity mSettingsActivity;
	
	private PanioDAO mDAO = null;
	private PanioUtils mUtils = null;
	private PanoramioUserAction mLoader = null;
	private Resources mResources = null;
	
	/**
	 * panio async tasks constructor
	 */
	public PanioAsyncTasks(Context context) {
		// Only one of the two activity fields is set. Every method that touches mPanioActivity
		// needs a PanioActivity context, because with any other context that field stays null.
		if(context instanceof PanioActivity) {
			mPanioActivity = (PanioActivity) context;
		} else if(context instanceof SettingsActivity) {
			mSettingsActivity = (SettingsActivity) context;
		}
		
		mDAO = new PanioDAO(context);
		mUtils = new PanioUtils();
		mLoader = new PanoramioUserAction();
		mResources = context.getResources();
	}
	
	
	/**
	 * executes the load photo list for user task, based on given parameters  
	 * @param gridView
	 * @param currentTag
	 * @param mShowPhotosMode
	 * @param progressDialog
	 * @param mLocation
	 * @param isNetworkConnected
	 */
	public void loadPhotoListForUser(int userId, GridView gridView, String currentTag, int mShowPhotosMode, ProgressDialog progressDialog, Location mLocation, boolean isNetworkConnected) {
		
		Log.i(TAG,"Get photos for user: " + userId);
		
		boolean isWAPICall = false;
		String url = null;
		
		// currentTag must not be null. "popular" asks for at most 50 photos and "all" for at most
		// 10000. Any other value is taken as a tag name and sent to the WAPI URL, and that sets
		// isWAPICall so the JSON is converted in WAPI form.
		if(currentTag.equals(Constants.TAG_POPULAR)) {
			url = String.format(PanUrlsEnum.ALL_PHOTOS_OF_USER_SORTED_BY_POPULARITY.toString(), String.valueOf(userId),"50");
		} else if(currentTag.equals(Constants.TAG_NEARBY)) {
			
			// The bounding box is read back by the keys "minX", "minY", "maxX" and "maxY", and is
			// passed to the format in that order.
			HashMap<String,String> longLatHashMap = mUtils.getMinMaxLongLatForRadius(mLocation,10000.0);
			url = String.format(PanUrlsEnum.PHOTOS_NEARBY_POPULAR.toString(), String.valueOf(userId),"0","100", longLatHashMap.get(Constants.MIN_X), longLatHashMap.get(Constants.MIN_Y), longLatHashMap.get(Constants.MAX_X), longLatHashMap.get(Constants.MAX_Y), true);
		} else if(currentTag.equals(Constants.TAG_ALL)) {
			url = String.format(PanUrlsEnum.ALL_PHOTOS_OF_USER_SORTED_BY_POPULARITY.toString(), String.valueOf(userId),"10000");
		} else {
			url = String.format(PanUrlsEnum.WAPI_GET_PHOTOS_BY_USER_AND_TAG.toString(), String.valueOf(userId), currentTag, "0", "5000");
			isWAPICall = true;
		}
		
		// When offline, the URL is still built but no request is made and no progress UI is shown.
		if(isNetworkConnected) {
			executeLoadPhotoListForUserJSONRequest(gridView, isWAPICall, mShowPhotosMode, progressDialog, url);
		}
	}
	
	/**
	 * executes the load fav photos for user task, based on given parameters  
	 * @param gridView
	 * @param progressDialog
	 * @param isNetworkConnected
	 */
	public void loadFavPhotosForUser(int userId, GridView gridView, PanPhotoList photoList, ProgressDialog progressDialog, boolean isNetworkConnected) {

		Log.i(TAG,"Loading Favorite Photos Sync...");
		
		final String url = String.format(PanUrlsEnum.FAVORITE_PHOTOS.toString(), String.valueOf(userId), String.valueOf(mCurrentFavPhotoPage));
		
		if(isNetworkConnected)
			new LoadFavPhotosForUserFromUrlTask(userId,gridView,photoList,progressDialog).execute(url);
	}
	
	/**
	 * executes the load fav users for user task, based on given parameters
	 * @param listView
	 * @param progressDialog
	 * @param isNetworkConnected
	 */
	public void loadFavUsersForUser(int userId, ListView listView, int currentFavUserPage, ProgressDialog progressDialog, boolean isNetworkConnected) {

		if(isNetworkConnected) {
			Log.i(TAG,"Started handling Favorite Users Sync...");
			// The page size here is the one that postExecuteLoadFavUsersForUser divides the
			// stored user count by. The page number comes from the static counter. The
			// currentFavUserPage parameter only travels with the task for the database comparison.
			final String url = String.format(PanUrlsEnum.FAVORITE_USERS.toString(), String.valueOf(userId), Constants.COUNT_FAV_USERS_PER_PAGE, String.valueOf(mCurrentFavUserPage));
			
			new LoadFavUsersForUserFromUrlTask(userId,listView,currentFavUserPage,progressDialog).execute(url);
		}
	}
	
	/**
	 * load user details for the given photo in async task
	 * mainly used to retrieve the userId
	 * @param selectedPhoto - the mPhoto for which we want userId or at least some details
	 * @param menuItem - used to get the itemId to verify that we're getting our info for correct menuItem
	 * @param actionBar - 
	 * @param isNetworkConnected - 
	 */
	public void loadUserDetailsForPhoto(PanPhoto selectedPhoto, MenuItem menuItem, ActionBar actionBar, boolean isNetworkConnected) {
		
		if(isNetworkConnected) {
			new LoadUserDetailsForPhotoTask(menuItem,actionBar).execute(selectedPhoto);			
		}
	}
	
	/**
	 * load details for the given photo in async task
	 * mainly used to retrieve the lattitude and longitude
	 * @param selectedPhoto - the mPhoto for which we want userId or at least some details
	 * @param menuItem - used to get the itemId to verify that we're getting our info for correct menuItem
	 * @param panioCookie
	 * @param isNetworkConnected
	 */
	public void loadDetailsForPhoto(PanPhoto selectedPhoto, MenuItem menuItem, String panioCookie, boolean isNetworkConnected) {
		
		if(isNetworkConnected) {
			new LoadDetailsForPhotoTask(menuItem,panioCookie).execute(selectedPhoto);			
		}
	}
	
	/**
	 * load photos for the given place in an async task
	 * @param url
	 * @param gridView
	 * @param progressDialog
	 * @param isNetworkConnected
	 */
	public void loadPhotosAtPlace(String url, GridView gridView, ProgressDialog progressDialog, boolean isNetworkConnected) {

		if(isNetworkConnected) {
			executeLoadPhotosAtPlace(gridView, progressDialog, url);
		}
	}
	
	/**
	 * execute the task of loading tags for a user
	 * @param selectedUser
	 * @param mPanTagList
	 * @param mDefaultTags
	 * @param isNetworkConnected
	 */
	public void loadTagListForUser(PanUser selectedUser, PanTagList mPanTagList, HashMap<String,String> mDefaultTags, boolean isNetworkConnected) {

		if(isNetworkConnected) {
			
			Log.i(TAG,"Get tags for user: " + selectedUser.getUserId());
			
			final String url = PanUrlsEnum.PANORAMIO_USER.toString() + String.valueOf(selectedUser.getUserId());
			
            new LoadTagListForUserTask(mPanTagList, mDefaultTags, selectedUser.getUserId()).execute(url);
		}
	}
	
	/**
	 * 
	 * @param selectedPhoto
	 * @param mCookie
	 * @param isNetworkConnected
	 */
	public void likePhoto(PanPhoto selectedPhoto, String mCookie, boolean isNetworkConnected) {
		
		if(isNetworkConnected) {
			// handle likePhoto action
			new ProcessPhotoActionTask(mCookie,Constants.PHOTO_ACTION_TYPE_LIKE).execute(selectedPhoto);
		}
	}
	
	/**
	 * 
	 * @param selectedPhoto
	 * @param mCookie
	 * @param isNetworkConnected
	 */
	public void favoritePhoto(PanPhoto selectedPhoto, String mCookie, boolean isNetworkConnected) {
		
		if(isNetworkConnected) {
			// handle favoritePhoto action
			new ProcessPhotoActionTask(mCookie,Constants.PHOTO_ACTION_TYPE_FAVORITE).execute(selectedPhoto);
		}
	}
	
	/**
	 * 
	 * @param selectedUser
	 * @param mCookie
	 * @param isNetworkConnected
	 */
	public void favoriteUser(PanUser selectedUser, String mCookie, boolean isNetworkConnected) {
		
		if(isNetworkConnected) {
			// update contact in the background 
			new ProcessUserActionTask(mCookie).execute(selectedUser);
		}
	}

	/**
	 * 
	 * @param gridView
	 * @param isWAPICall
	 * @param mShowPhotosMode
	 * @param progressDialog
	 * @param url
	 */
	private void executeLoadPhotoListForUserJSONRequest(GridView gridView, final boolean isWAPICall, final int mShowPhotosMode, ProgressDialog progressDialog, String url) {

		// Weak references keep a pending request from holding the grid and dialog alive after
		// their screen is gone.
		final WeakReference<GridView> gridViewWeakReference = new WeakReference<GridView>(gridView);
		final WeakReference<ProgressDialog> progressDialogWeakReference = new WeakReference<ProgressDialog>(progressDialog);
		final PanPhotoList photoList = new PanPhotoList();

		// Either the dialog or the activity's refreshing indicator is shown, not both.
		if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
			progressDialogWeakReference.get().show();
		} else {
			mPanioActivity.setRefreshingState(true);
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {

				if (json != null) {
					photoList.setPhotoMap(
							mUtils.convertJSONObject(json, isWAPICall, true)
							);
				}

				// If the grid is gone the parsed photos are dropped, but the dialog is still
				// hidden and the refreshing state is still cleared.
				if (gridViewWeakReference != null && gridViewWeakReference.get() != null) {
					postExecuteLoadPhotoListForUser(photoList, gridViewWeakReference.get(), mShowPhotosMode, true);
				}

				if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
					progressDialogWeakReference.get().hide();
				}
				
				mPanioActivity.setRefreshingState(false);
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// photoList is still empty here, so the post-execute step takes its empty branch.
				// With false it shows no toast, and the grid reference is never used there, even
				// if null.
				postExecuteLoadPhotoListForUser(photoList, gridViewWeakReference.get(), mShowPhotosMode, false);

				if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
					progressDialogWeakReference.get().hide();
				}	

				mPanioActivity.setRefreshingState(false);
			}
		});


		// Add the request to the RequestQueue.
		mPanioActivity.getRequestQueue().add(request);
	}

	/**
	 * 
	 * @param gridView
	 * @param progressDialog
	 * @param url
	 */
	private void executeLoadPhotosAtPlace(GridView gridView, ProgressDialog progressDialog, String url) {

		final WeakReference<GridView> gridViewWeakReference = new WeakReference<GridView>(gridView);
		final WeakReference<ProgressDialog> progressDialogWeakReference = new WeakReference<ProgressDialog>(progressDialog);
		final PanPhotoList photoList = new PanPhotoList();
		
		if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
			progressDialogWeakReference.get().show();			
		}
		// The refreshing state is turned off when the answer has been handled.
		mPanioActivity.setRefreshingState(true);

		final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {

				// The two false flags mean not a WAPI response and a different conversion mode
				// from the user-photo request.
				if (json != null) {
					photoList.setPhotoMap(
							mUtils.convertJSONObject(json, false,false)
							);
				}

				if (gridViewWeakReference != null && gridViewWeakReference.get() != null) {
					postExecuteLoadPhotosAtPlace(photoList, gridViewWeakReference.get(), true);
				}

				if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
					progressDialogWeakReference.get().hide();
				}

				mPanioActivity.setRefreshingState(false);
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				postExecuteLoadPhotosAtPlace(photoList, gridViewWeakReference.get(), false);

				if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
					progressDialogWeakReference.get().hide();
				}

			}
		});

		// Add the request to the RequestQueue.
		mPanioActivity.getRequestQueue().add(request);
	}
	
	/**
	 * triggers view count for selected photo
	 * @param photo
	 */
	public void triggerViewCount(PanPhoto photo) {
		final int photoId = photo.getPhotoId();
		
		// The GET is sent only for its effect on the server. The response body is ignored and
		// errors are dropped without notice.
		String urlToEncode = PanUrlsEnum.PANORAMIO_PHOTO + String.valueOf(photoId);
		final StringRequest request = new StringRequest(Request.Method.GET, urlToEncode, 
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG,"Triggered view count for photo: " + photoId);
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		});

		// Add the request to the RequestQueue.
		mPanioActivity.getRequestQueue().add(request);
		
	}
	
	/**
	 * The shown photo grid of the given mode, or null once the user has moved on to another
	 * screen, whose grid the answer isn't for.
	 */
	private PhotosOfUserFragment getShownPhotosOfUserFragment(Fragment currentFragment, int showPhotosMode) {
		return currentFragment instanceof PhotosOfUserFragment
				&& ((PhotosOfUserFragment) currentFragment).getShowPhotosMode() == showPhotosMode
				? (PhotosOfUserFragment) currentFragment : null;
	}

	/**
	 * take care of cleanup, etc after loading photo list for user
	 * @param mPhotoList
	 * @param selectedGridView
	 * @param mShowPhotosMode
	 */
	private void postExecuteLoadPhotoListForUser(PanPhotoList mPhotoList, GridView selectedGridView,  int mShowPhotosMode, boolean isNetworkAvailable) {
		// update gridview with fav user photos and store photos
		if(mPhotoList != null && mPhotoList.getPhotoMap() != null && !mPhotoList.isEmpty()) {

			// Modes: 1 is the user's own photos and is the only mode stored to the database; 2 is
			// favorites; 3 is another user's photos. Modes 1 and 2 assume a MainActivity and mode
			// 3 a ShowPhotosForPlaceOrUserActivity, otherwise the cast throws. Any other mode
			// leaves the result unused.
			if(mShowPhotosMode == Constants.MODE_MY_PHOTOS) {

				mDAO.replacePhotoList(mPhotoList);

				MainActivity mainActivity = (MainActivity) mPanioActivity;
				PhotosOfUserFragment fragment = getShownPhotosOfUserFragment(mainActivity.getCurrentFragment(), mShowPhotosMode);

				if(fragment != null) {									
					mPanioActivity.getPanioBean().setMyPhotoList(mPhotoList); 
					fragment.prepareGridView(selectedGridView, mPanioActivity.getPanioBean(), mShowPhotosMode, true);
				}

			} else if(mShowPhotosMode == Constants.MODE_SELECTED_USERS_PHOTOS) {

				ShowPhotosForPlaceOrUserActivity activity = (ShowPhotosForPlaceOrUserActivity) mPanioActivity;
				PhotosOfUserFragment fragment = (PhotosOfUserFragment) activity.getCurrentFragment();

				if(fragment != null) {
					mPanioActivity.getPanioBean().setSelectedUserPhotoList(mPhotoList); 
					fragment.prepareGridView(selectedGridView, mPanioActivity.getPanioBean(), mShowPhotosMode, true);
				}

			} else if(mShowPhotosMode == Constants.MODE_MY_FAVORITE_PHOTOS) {

				MainActivity mainActivity = (MainActivity) mPanioActivity;
				PhotosOfUserFragment fragment = getShownPhotosOfUserFragment(mainActivity.getCurrentFragment(), mShowPhotosMode);

				if(fragment != null) {									
					mPanioActivity.getPanioBean().setFavoritePhotoList(mPhotoList); 
					fragment.prepareGridView(selectedGridView, mPanioActivity.getPanioBean(), mShowPhotosMode, true);
				}
			}
		} else {
			// No toast after a failed request, only when a successful response held no photos.
			if(isNetworkAvailable) { // user is online, but no photos found
				Toast.makeText(mPanioActivity, mResources.getString(R.string.no_fav_users_found), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * take care of cleanup, etc after loading favorite photos for user
	 * @param userId
	 * @param gridView
	 * @param parsedPhotoList
	 * @param mPhotoList
	 * @param progressDialogWeakReference
	 */
	private void postExecuteLoadFavoritePhotos(int userId, GridView gridView, PanPhotoList parsedPhotoList, PanPhotoList mPhotoList, WeakReference<ProgressDialog> progressDialogWeakReference) {
		// A null or empty page has nothing after it, so it ends the paging as a page that isn't
		// full does.
		if(parsedPhotoList == null || parsedPhotoList.isEmpty()) {
			Toast.makeText(mPanioActivity, mResources.getString(R.string.nothing_found), Toast.LENGTH_LONG).show();
		} else { // had some fav photos!
			// Pages accumulate into the caller's list. An entry with the same map key as an
			// earlier one replaces it rather than adding a duplicate.
			mPhotoList.getPhotoMap().putAll(parsedPhotoList.getPhotoMap());

			mDAO.replacePhotoList(mPhotoList);

			mPanioActivity.getPanioBean().setFavoritePhotoList(mPhotoList);

			// update the world - count for fav photos of user
			int countFavPhotos = mDAO.getFavoritePhotoCount();
			// The count is taken from the database after the replace, so it includes this page.
			mDAO.updateFavPhotoCountForUserId(userId,countFavPhotos);
		}

		boolean hasMore = false;

		// we got the exact maximum count of photos from the query result ? yes we got more photos
		if(parsedPhotoList != null && parsedPhotoList.getPhotoMap().size() == Constants.COUNT_FAV_PHOTOS_PER_PAGE)
			hasMore = true;

		if(hasMore) {
			Log.i(TAG,"More Favorite Photos exist...");
			// Incremented before the call because loadFavPhotosForUser builds its URL from
			// this static counter.
			mCurrentFavPhotoPage++;

			// The same accumulating list is passed on and the dialog stays shown until the
			// last page.
			loadFavPhotosForUser(userId,gridView,mPhotoList,progressDialogWeakReference != null ? progressDialogWeakReference.get() : null,true);
		} else {
			if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
				progressDialogWeakReference.get().hide();
			}

			Log.i(TAG,"Finished with loading Favorite Photos!");
			mCurrentFavPhotoPage = 1;

			MainActivity mainActivity = (MainActivity) mPanioActivity;
			PhotosOfUserFragment fragment = getShownPhotosOfUserFragment(mainActivity.getCurrentFragment(), Constants.MODE_MY_FAVORITE_PHOTOS);

			if(fragment != null) {
				fragment.prepareGridView(gridView, mPanioActivity.getPanioBean(), Constants.MODE_MY_FAVORITE_PHOTOS, true);
			}
		}
	}

	/**
	 * executed after loading favorite users for user is completed 
	 * @param userId
	 * @param listView
	 * @param currentFavUserPage
	 * @param progressDialogWeakReference
	 */
	private void postExecuteLoadFavUsersForUser(List<PanUser> parsedUserList, int userId, ListView listView, int currentFavUserPage, WeakReference<ProgressDialog> progressDialogWeakReference) {
		// all went good, update listview based on Favorite users changes (or when no user data was available yet)
		if(parsedUserList != null && !parsedUserList.isEmpty()) {								

			int favUsersCountInDb = mDAO.countFavUsers();

			int favUsersInDbPageCount = 0;
			if(favUsersCountInDb > 0) {
				// Integer division counts only full pages. For example, 27 stored users gives 2
				// and 12 gives 0.
				favUsersInDbPageCount = favUsersCountInDb / Constants.COUNT_FAV_USERS_PER_PAGE;
			}

			// by default check the count from favorite user_list table database
			boolean hasMore = false;

			if(currentFavUserPage <= favUsersInDbPageCount) { // always has more for pages already covered by the database
				hasMore = true;								
			} else if(currentFavUserPage > favUsersInDbPageCount) {
				// The first user of a page beyond the stored pages is used as a probe: if it is
				// not in the database yet, the page holds new users.
				PanUser userCheck = parsedUserList.get(0);
				if(mDAO.getUserById(userCheck.getUserId()) == null) {
					// if firstUser from a favUser page does not exist in db - yet - we have more!
					hasMore = true;
				}
			} 

			if(hasMore) {

				// update the world - store Fav Users	
				mDAO.replaceUserList(parsedUserList);

				// update the world - count for fav users
				int countFavUser = mDAO.getFavoriteUserCount();
				mDAO.updateFavUserCountForUserId(userId, countFavUser);

				Log.i(TAG,"Checking if more favorite users exist...");
				// The static counter drives the next URL. The parameter plus one is the next
				// task's page number for the comparison against stored pages.
				mCurrentFavUserPage++;
				// now proceed loading fav users with next page of panoramio results
				loadFavUsersForUser(userId,listView,currentFavUserPage+1,progressDialogWeakReference != null ? progressDialogWeakReference.get() : null,true);

			} else { // no more favorite users found, update display with latest results from sqlite database instead
				Log.i(TAG,"No further favorite user found!");

				mCurrentFavUserPage = 1;
				// The cursor is shared by the adapter and the click listener, which reads the row
				// at the clicked position.
				final Cursor cursor = mDAO.getFavoriteUserListCursor();				

				listView.invalidateViews();
				final ListAdapter listAdapter = new PanUserListAdapter(mPanioActivity, cursor);
				// The list's earlier adapter gives way, and with it its cursor.
				final ListAdapter previousAdapter = listView.getAdapter();
				listView.setAdapter(listAdapter);					
				if (previousAdapter instanceof CursorAdapter) {
					((CursorAdapter) previousAdapter).getCursor().close();
				}
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						showPhotosOfUser(position,cursor);
					}
				});

				if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
					progressDialogWeakReference.get().hide();
				}

			}
		} else { // user is online, but no fav users found
			// Reached for a null or empty page, which ends the paging: the dialog goes and the next
			// load starts at page 1 again.
			Toast.makeText(mPanioActivity, mResources.getString(R.string.no_fav_users_found), Toast.LENGTH_LONG).show();
			mCurrentFavUserPage = 1;
			if (progressDialogWeakReference != null && progressDialogWeakReference.get() != null) {
				progressDialogWeakReference.get().hide();
			}
		}
	}

	/**
	 * 
	 * @param mUser
	 * @param mPhoto
	 * @param mMenuItem
	 * @param mActionBar
	 */
	private void postExecuteLoadUserDetailsForPhoto(PanUser mUser, PanPhoto mPhoto, MenuItem mMenuItem, ActionBar mActionBar) {

		// update related values in sqlite db, keeping the stored user's flags the page doesn't carry
		PanUser storedUser = mDAO.getUserById(mUser.getUserId());
		if (storedUser != null) {
			mUser.setFavorite(storedUser.isFavorite());
			mUser.setMyUser(storedUser.isMyUser());
		}
		mDAO.updateUserDetails(mPhoto.getPhotoId(),mUser);

		// update live bean for current handled selected photo
		mPhoto.setUserId(mUser.getUserId());
		
		// update overall title (photo and user)
		mActionBar.setTitle(mPhoto.getTitle());
		mActionBar.setSubtitle(mUser.getUserName());

		// The menu item is enabled even when no user id was found. The avatar is loaded only for a
		// non-zero id.
		mMenuItem.setEnabled(true);

		// if load userId was successful
		if(mUser.getUserId() != 0) {
			// load the user avatar into the menu item
			mUtils.loadUserAvatarForMenuItem(mPanioActivity,mMenuItem,mUser.getUserId());
		}
	}

	/**
	 * 
	 * @param parsedPhoto
	 * @param cachedPhoto
	 * @param mMenuItem
	 */
	private void postExecuteLoadDetailsForPhoto(PanPhoto parsedPhoto, PanPhoto cachedPhoto, MenuItem mMenuItem) {

		// Ids are compared so that a late result for another photo cannot overwrite this photo's
		// coordinates.
		if(cachedPhoto.getPhotoId() == parsedPhoto.getPhotoId()) {

			// update live bean for current handled selected photo
			cachedPhoto.setLatitude(parsedPhoto.getLatitude());
			cachedPhoto.setLongitude(parsedPhoto.getLongitude());
			
			mMenuItem.setEnabled(true);
		}
	}

	/**
	 * executed after load tag list task for user completed
	 * @param mTagList
	 */
	private void postExecuteLoadTagListForUser(PanTagList mTagList) {

		Log.i(TAG,"Finished with loading tags!");

		mPanioActivity.initTagListActionBarMenu(mTagList);
	}


	/**
	 * executed after load photos at place task
	 * @param mPhotoList
	 * @param selectedGridView
	 * @param isNetworkAvailable
	 */
	private void postExecuteLoadPhotosAtPlace(PanPhotoList mPhotoList, GridView selectedGridView, boolean isNetworkAvailable) {

		if(mPhotoList != null && mPhotoList.getPhotoMap() != null && !mPhotoList.isEmpty()) {
			Fragment currentFragment = null;

			// The fragment is looked up only for these two activity types. Any other type leaves
			// it null and the result is dropped.
			if(mPanioActivity instanceof MainActivity) {
				currentFragment = ((MainActivity) mPanioActivity).getCurrentFragment();
			} else if(mPanioActivity instanceof ShowPhotosForPlaceOrUserActivity) {
				currentFragment = ((ShowPhotosForPlaceOrUserActivity) mPanioActivity).getCurrentFragment();
			} 

			// Only a PhotosAtPlaceFragment receives the list. Other fragments leave the bean
			// unchanged.
			if(currentFragment != null && currentFragment instanceof PhotosAtPlaceFragment) {

				PhotosAtPlaceFragment fragment = (PhotosAtPlaceFragment) currentFragment;

				mPanioActivity.getPanioBean().setPhotosAtPlaceList(mPhotoList); 
				fragment.prepareGridView(selectedGridView, mPanioActivity.getPanioBean());
			}
		} else {
			if(isNetworkAvailable) { // user is online, but no photos found
				Toast.makeText(mPanioActivity, mResources.getString(R.string.no_fav_users_found), Toast.LENGTH_LONG).show();
			}
			
			mPanioActivity.setRefreshingState(false);
		}
	}

	/**
	 * 
	 * @param position
	 * @param userCursor
	 */
	private void showPhotosOfUser(int position, Cursor userCursor) {

		//load user photos and display them with the regular PhotosOfUserFragment
		userCursor.moveToPosition(position);
		
		mPanioActivity.getPanioBean().setSelectedUser(PanUser.cursorToUser(userCursor));

		final Intent intent = new Intent(mPanioActivity, ShowPhotosForPlaceOrUserActivity.class);
		// Mode 5 is read by ShowPhotosForPlaceOrUserActivity under this extra key.
		intent.putExtra(Constants.EXTRA_SHOW_PHOTOS_MODE, Constants.MODE_SHOW_PHOTOS_OF_USER);
		mPanioActivity.startActivity(intent);
	}







	/**
	 * Async Task for loading FAVORITE PHOTO list for given userId, 
	 * then updating gridview via doPostExecute operations
	 * 
	 *
	 */
	private class LoadFavPhotosForUserFromUrlTask extends AsyncTask<String, Void, PanPhotoList> {

		private int mUserId 											= 0;
		private WeakReference<GridView> mGridViewWeakReference 			= null;
		private WeakReference<ProgressDialog> mProgressDialogWeakReference = null;
		private PanPhotoList mPhotoList 								= null;

		/**
		 * The photo list is held strongly, unlike the views, because it is the accumulator across
		 * pages.
		 */
		public LoadFavPhotosForUserFromUrlTask(int userId, GridView gridView, PanPhotoList photoList, ProgressDialog progressDialog) {
			mUserId = userId;
			mGridViewWeakReference = new WeakReference<GridView>(gridView); 
			mProgressDialogWeakReference = new WeakReference<ProgressDialog>(progressDialog);
			mPhotoList = photoList;
		}

		@Override 
		protected void onPreExecute() {
			if (mProgressDialogWeakReference != null && mProgressDialogWeakReference.get() != null) {
				mProgressDialogWeakReference.get().show();
			} else {
				mPanioActivity.setRefreshingState(true);
			}

		}
		
		@Override
		protected PanPhotoList doInBackground(String... urls) {

			final PanioParser parser = new PanioParser();
			final PanPhotoList parsedPhotoList = parser.parseFavoritePhotosPage(urls[0]);

			return parsedPhotoList;
		}

		@Override
		protected void onPostExecute(PanPhotoList parsedPhotoList) {

			if(mGridViewWeakReference != null && mGridViewWeakReference.get() != null) {
				postExecuteLoadFavoritePhotos(mUserId, mGridViewWeakReference.get(), parsedPhotoList, mPhotoList, mProgressDialogWeakReference);
			}
			
			// Cleared even when the grid is gone and no post-execute step ran.
			mPanioActivity.setRefreshingState(false);
		}
	}

	/**
	 * Async Task for loading FAVORITE USER list for given userId, 
	 * then updating listview via postExecute operations
	 * 
	 *
	 */
	private class LoadFavUsersForUserFromUrlTask extends AsyncTask<String, Void, List<PanUser>> {

		private int mUserId 											= 0;
		private WeakReference<ListView> mListViewWeakReference 			= null;
		private int mCurrentFavUserPage 								= 1;
		private WeakReference<ProgressDialog> mProgressDialogWeakReference = null;

		public LoadFavUsersForUserFromUrlTask(int userId, ListView listView, int currentFavUserPage, ProgressDialog progressDialog) {
			mUserId = userId;
			mListViewWeakReference = new WeakReference<ListView>(listView); 
			mCurrentFavUserPage = currentFavUserPage;
			mProgressDialogWeakReference = new WeakReference<ProgressDialog>(progressDialog);
		}

		@Override 
		protected void onPreExecute() {
			if (mProgressDialogWeakReference != null && mProgressDialogWeakReference.get() != null) {
				mProgressDialogWeakReference.get().show();
			}
			
			// Unlike the favorite-photo task, this one shows both the dialog and the refreshing
			// indicator.
			mPanioActivity.setRefreshingState(true);
		}
		
		@Override
		protected List<PanUser> doInBackground(String... urls) {

			final PanioParser parser = new PanioParser();
			final List<PanUser> parsedUserList = parser.parseFavoriteUsersPage(urls[0]);

			return parsedUserList;
		}

		@Override
		protected void onPostExecute(List<PanUser> parsedUserList) {

			if(mListViewWeakReference != null && mListViewWeakReference.get() != null) {
				postExecuteLoadFavUsersForUser(parsedUserList, mUserId, mListViewWeakReference.get(), mCurrentFavUserPage, mProgressDialogWeakReference);
			}
			
			mPanioActivity.setRefreshingState(false);
		}
	}

	/**
	 * Async Task for loading the user details of a given {@link PanPhoto}
	 * 
	 *
	 */
	private class LoadUserDetailsForPhotoTask extends AsyncTask<PanPhoto, Void, PanUser> {

		private WeakReference<MenuItem> mMenuItemWeakReference  = null;
		private int mId 										= 0;
		private WeakReference<ActionBar> mActionBarWeakReference 	= null;
		private PanPhoto mPhoto 								= null; // reference back to photo, so we can retrieve userId afterwards

		public LoadUserDetailsForPhotoTask(MenuItem menuItem, ActionBar actionBar) {
			mMenuItemWeakReference 		= new WeakReference<MenuItem>(menuItem);
			// The item id is captured now so onPostExecute can skip updating a menu item that was
			// reused for another id.
			mId 						= menuItem.getItemId();
			mActionBarWeakReference 	= new WeakReference<ActionBar>(actionBar);
		}

		@Override
		protected PanUser doInBackground(PanPhoto... photos) {

			// mPhoto is set on the background thread and read in onPostExecute. AsyncTask makes
			// fields written in doInBackground visible there.
			mPhoto = photos[0];
			
			String urlToEncode = PanUrlsEnum.PANORAMIO_M_PHOTO + String.valueOf(mPhoto.getPhotoId());
			
			final PanioParser parser = new PanioParser();
			// The parser takes the mobile photo page URL and returns the owner as a PanUser, or
			// null, in which case onPostExecute does nothing.
			return parser.parseMobilePhotoDetailsPageForDesktopUserAgentToUser(urlToEncode);
		}

		@Override
		protected void onPostExecute(PanUser user) {

			// The title and avatar are updated only when the user was parsed, the menu item still
			// exists with the same id, and the action bar is still alive.
			if(user != null && mMenuItemWeakReference != null && mMenuItemWeakReference.get() != null && mId == mMenuItemWeakReference.get().getItemId()) {
				if(mActionBarWeakReference != null && mActionBarWeakReference.get() != null) {
					postExecuteLoadUserDetailsForPhoto(user, mPhoto, mMenuItemWeakReference.get(),mActionBarWeakReference.get());			
				}
			}
		}
	}

	/**
	 * Async Task for loading a given {@link PanPhoto}'s details
	 * used to retrieve latlong and details
	 * 
	 *
	 */
	private class LoadDetailsForPhotoTask extends AsyncTask<PanPhoto, Void, PanPhoto> {

		private WeakReference<MenuItem> mMenuItemWeakReference  = null;
		private int mId 										= 0;
		private PanPhoto mPhoto 								= null; // reference back to photo, so we can retrieve latlong afterwards
		private String mPanioCookie 							= null;

		public LoadDetailsForPhotoTask(MenuItem menuItem, String panioCookie) {
			mMenuItemWeakReference = new WeakReference<MenuItem>(menuItem);
			mId = menuItem.getItemId();
			mPanioCookie = panioCookie;
		}

		@Override
		protected PanPhoto doInBackground(PanPhoto... photos) {

			mPhoto = photos[0];

			String urlToEncode = PanUrlsEnum.PANORAMIO_PHOTO + String.valueOf(mPhoto.getPhotoId());

			final PanioParser parser = new PanioParser();
			// The photo id is passed along with the URL so the parsed photo carries the id that
			// postExecuteLoadDetailsForPhoto compares.
			final PanPhoto parsedPhoto = parser.parsePhotoDetailsPageToPhoto(urlToEncode, mPhoto.getPhotoId(), mPanioCookie);

			if(parsedPhoto != null) {
				// Save only latlong-complete photos to database
	            if(mUtils.hasLocationDetails(parsedPhoto)) {
	            	mDAO.updateDetailsToPhoto(parsedPhoto);
	            }
			}
			
			return parsedPhoto;
		}

		@Override
		protected void onPostExecute(PanPhoto parsedPhoto) {

			if(parsedPhoto != null && mMenuItemWeakReference != null && mMenuItemWeakReference.get() != null && mId == mMenuItemWeakReference.get().getItemId()) {
				postExecuteLoadDetailsForPhoto(parsedPhoto, mPhoto, mMenuItemWeakReference.get());			
			}
		}
	}
	
	/**
	 * Async Task to load current TagList for given user; onPostExecution the activity's "Menu" TagList is created
	 * 
	 *
	 */
	private class LoadTagListForUserTask extends AsyncTask<String, Void, PanTagList> {

		private PanTagList mTagList 					= null;
		private HashMap<String,String> mDefaultTags 	= null;
		private int mUserId 							= 0;
		
		public LoadTagListForUserTask(PanTagList tagList, HashMap<String,String> defaultTags, int userId){
			mTagList 		= tagList;
			mDefaultTags 	= defaultTags;
			mUserId 		= userId;
		}

		@Override
		public void onPreExecute() {
			
			mPanioActivity.setRefreshingState(true);
		}

		@Override
		protected PanTagList doInBackground(String... urls) {

			PanioParser parser = new PanioParser();
			// The list given to the constructor is replaced, not filled. The caller's PanTagList
			// is left as it was.
			mTagList = parser.parseUserPageToTagList(urls[0],mDefaultTags);

			if(mTagList != null) {
				// The user id is attached here because the parsed list does not carry it.
				mTagList.setUserId(mUserId);
			}
			
			return mTagList;
		}

		@Override
		protected void onPostExecute(PanTagList tagList) {

			if(tagList != null) {
				postExecuteLoadTagListForUser(tagList);
			}
			
			mPanioActivity.setRefreshingState(false);
		}
	}
	
	
	
	/**
	 * 
	 * Async Task for processing a like or favorite action on a photo with a parsed token
	 * 
	 *
	 */
	private class ProcessPhotoActionTask extends AsyncTask<PanPhoto, Void, Boolean> {

		private String mCookie 			= null;
		private String mActionType 		= null;
		private PanPhoto mPhoto 		= null;
		/**
		 * Overwritten only when a token was parsed. Without a token, isProcessed stays false and
		 * no toast is shown.
		 */
		private boolean mIsAdd			= true; // default: assuming action to process is an "add to fav/best" action

		public ProcessPhotoActionTask(String cookie, String actionType) {
			this.mCookie 		= cookie;
			this.mActionType 	= actionType;
		}


		@Override
		protected Boolean doInBackground(PanPhoto... photos) {

			mPhoto = photos[0];
			Boolean isProcessed = false;

			final String urlToEncode = PanUrlsEnum.PANORAMIO_PHOTO.toString() + String.valueOf(mPhoto.getPhotoId());
			final PanioParser parser = new PanioParser();
			final String token = parser.parseToken(urlToEncode, mCookie);

			if(token != null) {
				// determine add/remove action from current status of photo!
				if(mActionType.equals(Constants.PHOTO_ACTION_TYPE_FAVORITE)) {
					// Toggles the current state: a favorite photo is removed, any other is added.
					// "bestof" does the same with the liked flag.
					mIsAdd = !mPhoto.isFavorite();
				} else if(mActionType.equals(Constants.PHOTO_ACTION_TYPE_LIKE)) {
					mIsAdd = !mPhoto.isLiked();
				}
				
				// send action request
				isProcessed = mLoader.processPhotoAction(mPhoto,mCookie,mActionType,mIsAdd,token);
			}
			
			return isProcessed;
		}

		@Override
		protected void onPostExecute(Boolean isProcessed) {
			
			// The database and the toast change only after the server confirmed the action. An
			// unknown action type does nothing.
			if(isProcessed && mActionType.equals(Constants.PHOTO_ACTION_TYPE_FAVORITE)) {

				// update database photo entry with favorite action
    			mDAO.doPhotoFavoriteAction(mPhoto);

    			// send a user feedback message now
    			if(mIsAdd) {
                    Toast.makeText(mPanioActivity, mResources.getString(R.string.added_to_favorites), Toast.LENGTH_LONG).show();
    			} else {
                    Toast.makeText(mPanioActivity, mResources.getString(R.string.removed_from_favorites), Toast.LENGTH_LONG).show();
    			}
			} else if(isProcessed && mActionType.equals(Constants.PHOTO_ACTION_TYPE_LIKE)) {
				
				// update database photo entry with like action
    			mDAO.doPhotoLikeAction(mPhoto);
				
    			// send a user feedback message now
    			if(mIsAdd) {
                    Toast.makeText(mPanioActivity, mResources.getString(R.string.liked), Toast.LENGTH_LONG).show();
    			} else {
                    Toast.makeText(mPanioActivity, mResources.getString(R.string.unliked), Toast.LENGTH_LONG).show();
    			}
			}
		}
	}

	/**
	 * 
	 * Async Task for processing a favorite action on a user with a parsed token
	 * 
	 *
	 */
	private class ProcessUserActionTask extends AsyncTask<PanUser, Void, Boolean> {

		private String mCookie 			= null;
		private PanUser mSelectedUser 	= null;
		private boolean mIsAdd			= true; // default: assuming action to process is an "add to fav" action

		public ProcessUserActionTask(String cookie) {
			this.mCookie 		= cookie;
		}


		@Override
		protected Boolean doInBackground(PanUser... selectedUsers) {

			mSelectedUser = selectedUsers[0];
			Boolean isProcessed = false;

			final String urlToEncode = PanUrlsEnum.PANORAMIO_USER.toString() + String.valueOf(mSelectedUser.getUserId());
			PanioParser parser = new PanioParser();
			final String token = parser.parseUserToken(urlToEncode, mCookie);

			if(token != null) {
				// determine add/remove action from favorite status of user!
				mIsAdd = !mSelectedUser.isFavorite();
			
				// send favorite action request
				isProcessed = mLoader.processUserAction(mSelectedUser,mCookie,mIsAdd,token);
			}
			
			return isProcessed;
		}

		@Override
		protected void onPostExecute(Boolean isProcessed) {
			
			if(isProcessed) {

				// update db entry with user favorite action
                mDAO.doUserFavoriteAction(mSelectedUser);

				// send a user feedback message now
                if(mIsAdd) {
                    Toast.makeText(mPanioActivity, mResources.getString(R.string.added_to_favorites), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mPanioActivity, mResources.getString(R.string.removed_from_favorites), Toast.LENGTH_LONG).show();
                }
			}
		}
	}
}
