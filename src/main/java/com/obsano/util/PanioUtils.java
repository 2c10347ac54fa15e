package com.obsano.util;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.obsano.PanioActivity;
import com.obsano.R;
import com.obsano.activity.MainActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoUrls;
import com.obsano.data.PanPlace;
import com.obsano.data.PanUrlsEnum;
import com.obsano.data.PanUser;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods. 
 *
 */
public class PanioUtils {
	
	private static final String TAG = PanioUtils.class.getSimpleName();
	
	private AlertDialog mNetworkDialog = null;
	private AlertDialog mLocationDialog = null;
	private AlertDialog mLogonDialog = null;
	
	/**
	 * instantiates a ProgressDialogs for the specified {@link Activity}
	 * @param resId representing the text to show in the dialog.
	 * @param activity
	 * @return progress dialog
	 */
	@SuppressWarnings("deprecation")
	public ProgressDialog createProgressDialog(Activity activity, int resId) {
		// Theme 0 falls back to the activity's default dialog theme. The dialog is returned
		// unshown.
		final ProgressDialog progDlg = new ProgressDialog(activity, 0);
		progDlg.setMessage(activity.getString(resId));
		progDlg.setIndeterminate(true);
		return progDlg;
	}
	
	/**
	 * Create a Bitmap thumbnail from the input stream.
	 * @param is InputStream to create bitmap
	 * @param thumbSize with and height in pixels
	 * @return thumbnail
	 */
	public Bitmap createBitmapFromInputStream(InputStream is, int thumbSize, boolean isMaxSampleSize) {
		
		//load the image at half resolution unless the full size is requested
		BitmapFactory.Options o = new BitmapFactory.Options();
	    // A sample size of 2 decodes at half width and half height, a quarter of the pixels.
	    o.inSampleSize = (isMaxSampleSize) ? 1 : Constants.BITMAP_SAMPLE_SIZE;
	    
	    //decode the stream to the bitmap
	    Bitmap b = BitmapFactory.decodeStream(is, null, o);
	    
	    //if we want a thumbnail, make one
	    if (-1 != thumbSize) {
	    	return makeThumbnail(b, thumbSize);
	    }
	    
	    return b;
	}
	
	/**
	 * Create a thumbnail for the given bitmap
	 * @param b bitmap to create thumbnail of
	 * @param thumbSize width and height of thumbnail
	 * @return thumbnail
	 */
	private Bitmap makeThumbnail(Bitmap b, int thumbSize) {
		// Scales and center-crops to a square of thumbSize pixels.
		return ThumbnailUtils.extractThumbnail(b, thumbSize, thumbSize);
	}
	
	public int getThumbSizeByDPI(Context context) {
		
		//get the current DPI
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int densityDPI = displayMetrics.densityDpi;
		
		//by definition (1.0) is based on a display of 160dpi
		double multiplier = Constants.DPI_MULTIPLIER_MDPI;
		
		if (densityDPI == DisplayMetrics.DENSITY_LOW) {
			multiplier = Constants.DPI_MULTIPLIER_LDPI;
		} else if (densityDPI == DisplayMetrics.DENSITY_MEDIUM) {
			multiplier = Constants.DPI_MULTIPLIER_MDPI;
		} else if (densityDPI == DisplayMetrics.DENSITY_HIGH) {
			multiplier = Constants.DPI_MULTIPLIER_HDPI;
		} else if (densityDPI == DisplayMetrics.DENSITY_XHIGH) {
			multiplier = Constants.DPI_MULTIPLIER_XHDPI;
		} else if (densityDPI == DisplayMetrics.DENSITY_XXHIGH) {
			multiplier = Constants.DPI_MULTIPLIER_XXHDPI;
		}  else if (densityDPI == DisplayMetrics.DENSITY_XXXHIGH) {
			multiplier = Constants.DPI_MULTIPLIER_XXXHDPI;
		}  
		
		// 90 dp base size; at XHIGH this gives 180 px. Densities not listed, such as 400 dpi, use
		// 1.0 and get 90 px.
		double thumbSizeDbl = Math.ceil(Constants.THUMB_SIZE_BASE * multiplier);
		
		return  (int)thumbSizeDbl;
	}
	
	private int getAvatarSizeByDPI(Context context) {
		
		//get the current DPI
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int densityDPI = displayMetrics.densityDpi;
		
		//by definition (1.0) is based on a display of 160dpi
		double multiplierDPI = Constants.DPI_MULTIPLIER_MDPI;
		
		if (densityDPI == DisplayMetrics.DENSITY_LOW) {
			multiplierDPI = Constants.DPI_MULTIPLIER_LDPI;
		} else if (densityDPI == DisplayMetrics.DENSITY_MEDIUM) {
			multiplierDPI = Constants.DPI_MULTIPLIER_MDPI;
		} else if (densityDPI == DisplayMetrics.DENSITY_HIGH) {
			multiplierDPI = Constants.DPI_MULTIPLIER_HDPI;
		} else if (densityDPI == DisplayMetrics.DENSITY_XHIGH) {
			multiplierDPI = Constants.DPI_MULTIPLIER_XHDPI;
		} else if (densityDPI == DisplayMetrics.DENSITY_XXHIGH) {
			multiplierDPI = Constants.DPI_MULTIPLIER_XXHDPI;
		}  else if (densityDPI == DisplayMetrics.DENSITY_XXXHIGH) {
			multiplierDPI = Constants.DPI_MULTIPLIER_XXXHDPI;
		}  
		
		// 32 dp base size; at XXHIGH this gives 96 px. The user list doubles it.
		double thumbSizeDbl = Math.ceil(Constants.AVATAR_SIZE_SMALL * multiplierDPI);
		
		return  (int)thumbSizeDbl;
	}
	
	public PanPhotoUrls.PanPhotoTypeEnum getFullScreenPhotoTypeByDPI(Context context, String orientation) {
		
		//get the real screen width and heigh
		int screenWidth = getScreenWidth(context);
        // Pixel size of the default display in its current rotation, so the result can change when
        // the device is rotated.
        int screenHeight = getScreenHeight(context);
		
		//get the current DPI
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int densityDPI = displayMetrics.densityDpi;
		
		PanPhotoUrls.PanPhotoTypeEnum photoTypeEnum = getSmallPhotoType(orientation);
		
		// The thresholds use <=, so in-between densities such as 213 dpi fall into the next bucket
		// up. Each tier starts at its base size and steps up one size only if the larger size fits
		// both screen dimensions. Densities above XXXHIGH match no branch and keep the small type
		// set above.
		if (densityDPI <= DisplayMetrics.DENSITY_LOW) {
			photoTypeEnum = getSmallPhotoType(orientation);
			if (doesPhotoFitInScreen(getMediumPhotoType(orientation), screenWidth, screenHeight)) {
				photoTypeEnum = getMediumPhotoType(orientation);
			}
			 
		} else if (densityDPI <= DisplayMetrics.DENSITY_HIGH) {
			photoTypeEnum = getMediumPhotoType(orientation);
			if (doesPhotoFitInScreen(getLargePhotoType(orientation), screenWidth, screenHeight)) {
				photoTypeEnum = getLargePhotoType(orientation);
			}
		} else if (densityDPI <= DisplayMetrics.DENSITY_XXHIGH) {
			photoTypeEnum = getLargePhotoType(orientation);
			if (doesPhotoFitInScreen(getVeryLargePhotoType(orientation), screenWidth, screenHeight)) {
				photoTypeEnum = getVeryLargePhotoType(orientation);
			}
		}  else if (densityDPI <= DisplayMetrics.DENSITY_XXXHIGH) {
			photoTypeEnum = getVeryLargePhotoType(orientation);
		}
		
		return  photoTypeEnum;
	}

	private PanPhotoUrls.PanPhotoTypeEnum getVeryLargePhotoType(String orientation) {
		return isLandscapePhoto(orientation) ? PanPhotoUrls.PanPhotoTypeEnum.VERY_LARGE_LAND: PanPhotoUrls.PanPhotoTypeEnum.VERY_LARGE_PORT;
	}

	private PanPhotoUrls.PanPhotoTypeEnum getLargePhotoType(String orientation) {
		return isLandscapePhoto(orientation) ? PanPhotoUrls.PanPhotoTypeEnum.LARGE_LAND: PanPhotoUrls.PanPhotoTypeEnum.LARGE_PORT;
	}

	private PanPhotoUrls.PanPhotoTypeEnum getMediumPhotoType(String orientation) {
		return isLandscapePhoto(orientation) ? PanPhotoUrls.PanPhotoTypeEnum.MEDIUM_LAND : PanPhotoUrls.PanPhotoTypeEnum.MEDIUM_PORT;
	}

	private PanPhotoUrls.PanPhotoTypeEnum getSmallPhotoType(String orientation) {
		return isLandscapePhoto(orientation) ? PanPhotoUrls.PanPhotoTypeEnum.SMALL_LAND : PanPhotoUrls.PanPhotoTypeEnum.SMALL_PORT;
	}
	
	private boolean doesPhotoFitInScreen(PanPhotoUrls.PanPhotoTypeEnum photoType, int screenWidth, int screenHeight) {
		return (photoType.getWidth() <= screenWidth && photoType.getHeight() <= screenHeight); 
	}
	
	private boolean isLandscapePhoto(String orientation) {
		// Exact, case-sensitive match: any other value, including "Landscape", means portrait. A
		// null orientation throws.
		return orientation.equals(Constants.LANDSCAPE);
	}
	
	public JSONObject makeJSONObject(String jsonStr){
		JSONObject object;
		try {
			object = new JSONObject(jsonStr);
		} catch (Exception e) {
			Log.i(TAG, "Error when parsing result into JSONObject.");
			return null;
		}
		return object;
	}
	
	public HashMap<String, String> getMinMaxLongLatForRadius(Location location, Double radius){
		// 6371 is the Earth's mean radius in km, so radius is in km. The longitude span is divided
		// by cos(latitude) because meridians converge: for 10 km at latitude 60 the latitude delta
		// is about 0.0899 degrees and the longitude delta about 0.1799. Near the poles the
		// longitude span grows without bound.
		double minX = location.getLongitude() - Math.toDegrees(radius/6371/Math.cos(Math.toRadians(location.getLatitude())));
		double maxX = location.getLongitude() + Math.toDegrees(radius/6371/Math.cos(Math.toRadians(location.getLatitude())));
		double maxY = location.getLatitude() + Math.toDegrees(radius/6371);
		double minY = location.getLatitude() - Math.toDegrees(radius/6371);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Constants.MIN_X, String.valueOf(minX));
		map.put(Constants.MAX_X, String.valueOf(maxX));
		map.put(Constants.MIN_Y, String.valueOf(minY));
		map.put(Constants.MAX_Y, String.valueOf(maxY));
		
		return map;
	}

	/**
	 * Checks if the photo has location detail data.
	 * @param photo
	 * @return true if has location, false otherwise
	 */
	public boolean hasLocationDetails(PanPhoto photo) {
		// Both coordinates must be non-null, non-empty strings; their contents are not checked.
		if (photo.getLatitude() != null && photo.getLatitude().length() > 0 &&
				photo.getLongitude() !=null && photo.getLongitude().length() > 0) {
			return true;
		}
		
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
	}
	
	@SuppressWarnings("deprecation")
	private int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
	}

	/**
	 * Displays the comments inside the listview container.
	 * 
	 * @param listView container to show comments in
	 */
	public void showComments(ListView listView) {
		// Replaces any existing layout params with wrap_content in both directions.
		listView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		//add this for the animate
		LayoutTransition l = new LayoutTransition();
		// LayoutTransition leaves CHANGING disabled by default, so size changes animate only with
		// this line.
		l.enableTransitionType(LayoutTransition.CHANGING);
		listView.setLayoutTransition(l);
	}
	
	/**
	 * Converts a JSONObject to a map of PanPhoto discriminating between the GetPanoramas service
	 * and WAPI photo search results.
	 * 
	 * @param jsonObject to be converted
	 * @param isWAPIResponse true if wapi photo search response, false if getPanoramas
	 * @return map of panphotos
	 */
	public LinkedHashMap<Integer, PanPhoto> convertJSONObject(JSONObject jsonObject, boolean isWAPIResponse, boolean isReverseOrder) {
		
		LinkedHashMap<Integer, PanPhoto> map;
		try {
			if (isWAPIResponse) { 
				map = createWAPIPhotoList(jsonObject, isReverseOrder);
			} else {
				map = createGetPanoramasPhotoList(jsonObject);
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "Error converting json object");
			return null;
		} 
		
		return map;
	}
	
	/**
	 * Creates a map to hold the PanPhoto data based on a WAPI photo search
	 * 
	 * @param jsonObject to be converted
	 * @param reverseOrder true if it will reverse the insertion order
	 * @return map
	 * @throws JSONException if data extraction fails
	 */
	private LinkedHashMap<Integer, PanPhoto> createWAPIPhotoList(JSONObject jsonObject, boolean reverseOrder) throws JSONException {
		
		if (null == jsonObject) {
			return null;
		}
		
		//get the photos json array
		JSONArray jsonArray = (JSONArray)jsonObject.get("photos");

		//use an insert-order map for the data
		LinkedHashMap<Integer, PanPhoto> map = new LinkedHashMap<Integer, PanPhoto>();
		
		int count = jsonArray.length();
		
		if (reverseOrder) {
			int idx = 0; 
			for (int i=(count-1); i >=0; i--) {
				// Keys stay dense from 0 in both orders; when reversed, key 0 holds the last array
				// element.
				map.put(idx, parseWAPIJsonToPanPhoto(jsonArray.getJSONObject(i)));
				idx++;
			}
		} else {
			for (int i=0; i < count; i++) {
				map.put(i, parseWAPIJsonToPanPhoto(jsonArray.getJSONObject(i)));
			}
		}
		
		return map;
	}
	
	/**
	 * Creates a PanPhoto object from the passed in WAPI JSON object
	 * 
	 * @param jsonPhoto to be converted to PanPhoto
	 * @return PanPhoto instance
	 */
	private PanPhoto parseWAPIJsonToPanPhoto(JSONObject jsonPhoto) throws JSONException {
		
		PanPhoto photo = new PanPhoto();
		photo.setPhotoId(jsonPhoto.getInt("photoId"));
		photo.setTitle(jsonPhoto.getString("photoTitle"));
		photo.setUrl(jsonPhoto.getString("photoUrl"));
		photo.setUserId(jsonPhoto.getInt("ownerId")); 
		photo.setOwnerName(jsonPhoto.getString("ownerName"));
		// Built from the photo ID, so setPhotoId must run before this line.
		photo.setPhotoUrls(new PanPhotoUrls(photo.getPhotoId()));		
		photo.setFavorite(false);
		
		JSONObject position = jsonPhoto.getJSONObject("position");
		if (position != null) {
			photo.setLatitude(position.getString("lat"));
			photo.setLongitude(position.getString("lng"));
		}
		
		// getString throws if "width" or "height" is missing, so the null check inside is never
		// the path for absent keys.
		photo.setOrientation(getOrientation(jsonPhoto));
		
		return photo;
	}
	
	/**
	 * Creates a map to hold the PanPhoto data based on a Popular Photo, Nearby Places or Place search
	 * 
	 * @param jsonObject to be converted
	 * @return map
	 * @throws JSONException if data extraction fails
	 */
	private LinkedHashMap<Integer, PanPhoto> createGetPanoramasPhotoList(JSONObject jsonObject) throws JSONException {

		if (null == jsonObject) {
			return null;
		}

		//get the places first
		Map<String, PanPlace> placesMap = null;
		if (jsonObject.has("places")) {
			JSONObject placesJsonObject = jsonObject.getJSONObject("places");
			placesMap = new HashMap<String, PanPlace>();
			Iterator<String> iterator = placesJsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				//the json object keys are random in names 
				//so to prevent receiving errors from calling the get method
				//make sure the key holds a JSON
				if (placesJsonObject.get(key) instanceof JSONObject) {
					JSONObject jsonPlace = (JSONObject)placesJsonObject.get(key);
					// getBoolean throws if "obsolete" is missing. Obsolete places are left out of
					// the map, which later drops their photos.
					if (!jsonPlace.getBoolean("obsolete")) {
						PanPlace place = parsePlaceJsonToPanPlace(jsonPlace);
						placesMap.put(place.getPlaceId(), place);
					}
				}
			}
		}

		//get the photos json array
		JSONArray photosJsonArray = (JSONArray)jsonObject.get("photos");
		int count = photosJsonArray.length();

		//use an insert-order map for the data
		LinkedHashMap<Integer, PanPhoto> photoMap = new LinkedHashMap<Integer, PanPhoto>();
		for (int i=0; i < count; i++) {
			PanPhoto photo = parsePanoramaJsonToPanPhoto(photosJsonArray.getJSONObject(i), placesMap);
			if (photo != null ) {
				// Keys keep the original array index, so dropped photos leave gaps in the key
				// sequence.
				photoMap.put(i, photo);
			}
		}

		return photoMap;		
	}
	
	/**
	 * Creates a PanPhoto object from the passed in JSON object
	 * 
	 * @param jsonPhoto to be converted to PanPhoto
	 * @return PanPhoto instance or null if its place is not among the known places.
	 */
	private PanPhoto parsePanoramaJsonToPanPhoto(JSONObject jsonPhoto, Map<String, PanPlace> placesMap) throws JSONException {
		
		PanPhoto photo = new PanPhoto();
		photo.setPhotoId(jsonPhoto.getInt("photo_id"));
		photo.setTitle(jsonPhoto.getString("photo_title"));
		photo.setUrl(jsonPhoto.getString("photo_url"));
		photo.setUserId(jsonPhoto.getInt("owner_id")); 
		photo.setOwnerName(jsonPhoto.getString("owner_name"));
		photo.setPhotoUrls(new PanPhotoUrls(photo.getPhotoId()));		
		photo.setFavorite(false);
		photo.setLatitude(jsonPhoto.getString("latitude"));
		photo.setLongitude(jsonPhoto.getString("longitude"));
		photo.setUploadDateStr(jsonPhoto.getString("upload_date"));
		photo.setOrientation(getOrientation(jsonPhoto));
	
		if (jsonPhoto.has("place_id")) {
			photo.setPlaceId(jsonPhoto.getString("place_id"));
		}
		
		// Without any usable place, every photo is kept with no place name. Once the map has
		// entries, a photo whose place ID is not a key is dropped.
		if (placesMap == null || placesMap.isEmpty()) {
			return photo;
		}
		
		if (placesMap.get(photo.getPlaceId()) == null) {
			return null;
		} 
		
		photo.setPlaceName(placesMap.get(photo.getPlaceId()).getName());

		return photo;
	}
	
	/**
	 * Creates a place object from the passed in JSON object
	 * 
	 * @param jsonPlace
	 * @return
	 * @throws JSONException
	 */
	private PanPlace parsePlaceJsonToPanPlace(JSONObject jsonPlace) throws JSONException {
		PanPlace place = new PanPlace();
		place.setPlaceId(jsonPlace.getString("place_id"));
		place.setName(jsonPlace.getString("place_name"));
		
		return place;
	}
	
	/**
	 * Checks the width and height elements of the jsonObject to determine if the photo is
	 *  in portrait or landscape
	 *  
	 * @param jsonPhoto
	 * @return "portrait" or "landscape"
	 */
	private String getOrientation(JSONObject jsonPhoto)  throws NumberFormatException, JSONException {
		String widthStr = jsonPhoto.getString("width");
		String heightStr = jsonPhoto.getString("height");
		
		if (widthStr == null  || heightStr == null) {
			return Constants.LANDSCAPE;
		}
		
		return getOrientation(widthStr, heightStr);
	}
	
	private static String getOrientation(String widthStr, String heightStr) {
		
		double width = Double.valueOf(widthStr);
		double height = Double.valueOf(heightStr);
		
		// Square photos count as landscape. Non-numeric text throws NumberFormatException.
		return width >= height ? Constants.LANDSCAPE : Constants.PORTRAIT;
	}
	
	/**
	 * Checks if the cookie string has a PSID and PSTAT.
	 * @param cookie value of the cookie
	 * @return true if loggedIn 
	 */
	public boolean isLoggedIn(String cookie) {
		if (cookie == null || cookie.isEmpty()) {
			return false;
		}
		
		// Plain substring test: both names only have to appear somewhere in the cookie text.
		return (cookie.contains("PSID") && cookie.contains("PSTAT"));
	}	
	
	public String getMainActivityFragmentTitle(MainActivity mainActivity, int navPosition) {
		if (navPosition == mainActivity.navPosPopularPhotosNearby) {
			return mainActivity.getString(R.string.popular_photos);
		} else if (navPosition == mainActivity.navPosPanoramioPlacesNearby) {
			return mainActivity.getString(R.string.panoramio_places);
		} else if (navPosition == mainActivity.navPosPlaceSearch) {
			return mainActivity.getString(R.string.find_place);
		} else if (navPosition == mainActivity.navPosMyPhotos) {
			return mainActivity.getString(R.string.my_photos);
		} else if (navPosition == mainActivity.navPosMyFavPhotos) {
			return mainActivity.getString(R.string.favorite_photos);
		} else if (navPosition == mainActivity.navPosMyFavUsers) {
			return mainActivity.getString(R.string.favorite_users);
		} else if (navPosition == mainActivity.navPosAccount) {
			return mainActivity.getString(R.string.action_sign_in);
		} else if (navPosition == mainActivity.navPosSettings) {
			return mainActivity.getString(R.string.action_settings);
		} 
		
		// Positions matching none of the MainActivity navigation fields give null.
		return null;
	}

	/**
	 * Shows the login required dialog to signin
	 * @param context
	 */
	public void showLogonRequiredDialog(final MainActivity context) {
		// While a login dialog is showing, further calls do nothing, so dialogs never stack.
		if (mLogonDialog != null && mLogonDialog.isShowing()) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage(R.string.dialog_update_user_msg);
	    
	    // OK button
	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {
		    	// Refers to the dialog assigned below, which is set before the button can be
		    	// clicked.
		    	mLogonDialog.dismiss();
		    }
		});
	
	    mLogonDialog = builder.create();
	    mLogonDialog.show();
		
		return;
	}
	
	/**
	 * Displays the users avatar in the action bar
	 * @param context
	 * @param userMenuItem the menu item where the avatar is to be displayed
	 * @param userId
	 */
	public void loadUserAvatarForMenuItem(Context context, MenuItem userMenuItem, int userId) {
		
		int thumbSize = getAvatarSizeByDPI(context);
        
		// The avatar URL pattern takes the user ID as its single format argument.
		String url = String.format(PanUrlsEnum.USERS_AVATAR.toString(), String.valueOf(userId));
		Picasso.with(context)
			.load(url)
			.placeholder(R.drawable.ic_action_person)
			.error(R.drawable.ic_action_person)
			.resize(thumbSize, thumbSize)
			.centerCrop()
			.into(new UserMenuItemTarget(context, userMenuItem));
	}
	
	public void loadUserAvatarForUserList(Context context, TextView textView, int userId) {
		
		int thumbSize = getAvatarSizeByDPI(context) * 2;
        
		String url = String.format(PanUrlsEnum.USERS_AVATAR.toString(), String.valueOf(userId));
		Picasso.with(context)
			.load(url)
			.placeholder(R.drawable.empty_user)
			.error(R.drawable.empty_user)
			.resize(thumbSize, thumbSize)
			.centerCrop()
			.into(new TextViewTarget(context, textView));
	}
	
	
	public LatLngBounds calculateLatLngBounds(LatLng center, double radiusInMeters) {
		
        // Bearings 45 and 225 put the NE and SW corners radiusInMeters from the center. The
        // corners lie on the diagonal, so each half-side of the box is about 0.707 times the
        // radius.
        LatLng northeast = SphericalUtil.computeOffset(center, radiusInMeters, 45);
        LatLng southwest = SphericalUtil.computeOffset(center, radiusInMeters, 225);
        
        
        return new LatLngBounds.Builder().include(northeast).include(southwest).build();
    }
	
	public int calculateRadius(LatLngBounds latLngBounds) {
		
		Location southWest = new Location("SW");
		southWest.setLatitude(latLngBounds.southwest.latitude);
		southWest.setLongitude(latLngBounds.southwest.longitude);
		
		Location northEast = new Location("NE");
		northEast.setLatitude(latLngBounds.northeast.latitude);
		northEast.setLongitude(latLngBounds.northeast.longitude);
		
		float dis = southWest.distanceTo(northEast);
		// Half the SW-NE diagonal, rounded up to whole meters, so
		// calculateRadius(calculateLatLngBounds(c, r)) gives back about r. A diagonal of 2001.2 m
		// gives 1001.
		int radius = (int) Math.ceil(dis/2);
		return radius;
	}
	
	/**
	 * Returns the color of the drawable, or the primary app color if no drawable is given.
	 */
	@SuppressWarnings("deprecation")
	public int getDefaultColor(Context context, ColorDrawable colorDrawable, boolean isPro) {
		if (colorDrawable == null) {
			// The pro variant uses its own primary color.
			return isPro ? 
					context.getResources().getColor(R.color.garmeLinColorPrimary) :
					context.getResources().getColor(R.color.panioColorPrimary);
		} else {
			return colorDrawable.getColor();
		}
		
	}
	
	
	/**
	 * Get the address from the LatLng object
	 * @param context
	 * @param latLng
	 * @param isFull
	 * @return
	 */
	public String getAddress(Context context, LatLng latLng, boolean isFull) {
		
		Address address = getAddressFromLocation(context, latLng, null);
		// No address gives an empty string rather than null. An address in one line, as newer
		// geocoders give it, is that line.
		if (address == null) return "";
		if (address.getAddressLine(1) == null) return address.getAddressLine(0);

		return isFull && address.getAddressLine(2) != null ? address.getAddressLine(1) + ", " + address.getAddressLine(2): address.getAddressLine(1);
	}
    
	public Address getAddressFromLocation(Context context, LatLng latLng, String locationName) {
        
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;

        try {
        	if (locationName != null) {
        		// LocationName takes precedence over latLng, and at most one result is asked for.
        		// Geocoder lookups are synchronous and may use the network, so the caller blocks.
        		addresses = geocoder.getFromLocationName(locationName, 1);
        	} else {
        		if (latLng == null) { 
        			return null;
        		} 

        		double latitude = latLng.latitude;
        		double longitude = latLng.longitude;

        		addresses = geocoder.getFromLocation(latitude, longitude, 1);
        	}
        } catch (IOException ioException) {
        	// Catch network or other I/O problems
        	Log.e(TAG, "geocode service not available", ioException); 
        	// An I/O failure returns null, the same as no match, so callers cannot tell the two
        	// apart.
        	return null;
        } 

        // If the geocode returned an address
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
	}
	
	public Intent getShowPhotosOfUserIntent(Context context, PanUser user) {
		
		Intent intent = new Intent(context, ShowPhotosForPlaceOrUserActivity.class);
		Bundle args = new Bundle();

		((PanioActivity)context).getPanioBean().setSelectedUser(user);

		args.putInt(Constants.EXTRA_SHOW_PHOTOS_MODE, Constants.MODE_SHOW_PHOTOS_OF_USER);	
		// A null drawable always yields the primary color for the current variant.
		int defaultActionBarColor = this.getDefaultColor(context, null, ((PanioActivity)context).isPro());
		args.putInt(Constants.EXTRA_CUSTOM_BG_COLOR, defaultActionBarColor);	
		intent.putExtras(args);
		
		return intent;
	}
	
	/**
	 * Returns information on the current radius of the passed in LatLngBounds.
	 * 
	 * @param latLngBounds
	 * @return
	 */
	public String getRadiusString(Context context, LatLngBounds latLngBounds) {
		int radius = this.calculateRadius(latLngBounds);
		// Integer division truncates to whole km: 1999 m shows "1", and anything under 1000 m
		// shows "0".
		return context.getResources().getString(R.string.radius) + " ~ " + String.valueOf(radius/1000)+ " " + context.getResources().getString(R.string.kilometer);
	}
	
	public boolean isSmallScreenHeight(Context context)
	{
	    Configuration configuration = context.getResources().getConfiguration();
	    //find the dimension of the screen
	    return configuration.screenHeightDp < 600; 
	}
}
