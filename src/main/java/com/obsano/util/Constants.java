/*
 * Holds values shared across the app as static fields: file name patterns, preference keys, intent
 * extra keys, screen mode codes, request codes, database table and column names, and keys for
 * saved state. Other classes match these values exactly, as UserListFragment does with
 * EXTRA_SHOW_PHOTOS_MODE, MODE_SHOW_PHOTOS_OF_USER and EXTRA_CUSTOM_BG_COLOR. Changing a string
 * therefore changes a key or schema name in every place that uses it, not just a label.
 */
package com.obsano.util;

import com.obsano.data.PanPlace;

/**
 * Constants.
 */
public class Constants {

    /** Just a String pattern to create picture files */
    public static final String PANPHOTO_FILENAME_PATTERN = "img_%s_%s.jpg";
    /**
     * Takes two %s arguments in order, like the photo pattern above:
     * String.format(AVATAR_FILENAME_PATTERN, "a", "b") yields "img_a_avatar_b.jpg", so it cannot
     * clash with the photo file "img_a_b.jpg" built from the same two values.
     */
    public static final String AVATAR_FILENAME_PATTERN = "img_%s_avatar_%s.jpg";

    public static final String PREF_KEY_BUY_PRO = "panio_buy_pro";

    /**
     * Saved preference values are found only by these exact strings, so renaming a key leaves
     * values stored under the old one unreachable.
     */
    public static final String PREF_KEY_VERSION = "panio_version";
    public static final String PREF_KEY_RATE_PANIO = "panio_rate";
    public static final String PREF_KEY_PANUSER_USERID = "pan_user_id";
    public static final String PREF_KEY_START_SCREEN = "panio_start_screen";
    // preference keys for viewing open source licences
    public static final String PREF_KEY_APACHE_2 = "apache_2_license";
    public static final String PREF_KEY_FRESCO_BSD = "fresco_bsd_license";
    public static final String PREF_KEY_JSOUP_LICENSE = "jsoup_license";

    // PREFERENCE NAMES
    public static final String PREFS_CURRENT_BOUNDS_LATITUDE = "panio_current_latitude";
    public static final String PREFS_CURRENT_BOUNDS_LONGITUDE = "panio_current_longitude";
    public static final String PREFS_CURRENT_RADIUS = "panio_current_radius";

    // DENSITY DPI
    public static final double DPI_MULTIPLIER_MDPI = 1.0;
    /**
     * Scale factors relative to mdpi at 1.0; a size of 32 becomes 32 * 1.5 = 48 at hdpi, 32 * 0.75
     * = 24 at ldpi and 32 * 4.0 = 128 at xxxhdpi.
     */
    public static final double DPI_MULTIPLIER_LDPI = 0.75;
    public static final double DPI_MULTIPLIER_HDPI = 1.50;
    public static final double DPI_MULTIPLIER_XHDPI = 2.0;
    public static final double DPI_MULTIPLIER_XXHDPI = 3.0;
    public static final double DPI_MULTIPLIER_XXXHDPI = 4.0;

    // default map
    public final static double DEFAULT_RADIUS = 50000;

    /**
     * Declared double, unlike the int user page size below, so dividing an int count by it keeps
     * the fraction: 40 / 32.0 is 1.25, while 40 / 13 is 1.
     */
    public final static double COUNT_FAV_PHOTOS_PER_PAGE = 32;
    public final static int COUNT_FAV_USERS_PER_PAGE = 13;

    // TRACKING CONSTANTS
    public static final String TRACKER_EVENT_CATEGORY_ACTION = "action";
    public static final String TRACKER_EVENT_CATEGORY_VIEW = "view";
    public static final String TRACKER_ACTION_REFRESH = "refresh";
    
    // FADE IN TIMES
    public static final int FADE_IN_TIME_SHORT = 100;
    public static final int FADE_IN_TIME_LONG = 250;

    // REQUEST
    public static final String EXTRA_URL = "com.panio.URL";
    /**
     * UserListFragment puts an int color under this key when it opens the photo screen for a user.
     */
    public static final String EXTRA_CUSTOM_BG_COLOR = "com.panio.CUSTOMBGCOLOR";
    public static final String EXTRA_IS_FILTERED_BY_TAG = "com.panio.ISTAGFILTERED";
    public static final String EXTRA_START_SLIDESHOW = "com.panio.STARTSLIDESHOW";
    public static final String EXTRA_POSITION = "com.panio.POSITION";
    /**
     * Carries one of the MODE_ codes below as an int.
     */
    public static final String EXTRA_SHOW_PHOTOS_MODE = "com.panio.SHOWPHOTOSMODE";
    public static final String EXTRA_PANIO_BEAN = "com.panio.PANIOBEAN";
    public static final String EXTRA_BACK_TO_PREVIOUS_ACTIVITY = "com.panio.PREVIOUSACTIVITY";

    public static final String PANORAMIO = "panoramio";
    public static final String PHOTO_ACTION_TYPE_FAVORITE = "favorites";
    public static final String PHOTO_ACTION_TYPE_LIKE = "bestof";

    // GLOBALS
    // -------------------------------------------------------------------------
    public static final String DB_NAME = "panio.db";
    // DB_VERSION needs to be increased after model changes
    public static final int DB_VERSION = 24;
    public static final int THUMB_SIZE_BASE = 90;
    public static final float DEFAULT_ZOOM = 9f;

    public static PanPlace BERLIN = new PanPlace("10117 Berlin", 52.516389, 13.377778);

    public static final String MIN_X = "minX";
    public static final String MAX_X = "maxX";
    public static final String MIN_Y = "minY";
    public static final String MAX_Y = "maxY";

    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";
    /**
     * These match the SQL sort keywords, so either can end an ORDER BY clause as it stands.
     */
    public static final String SORT_ASC = "ASC";
    public static final String SORT_DESC = "DESC";

    public static final String TAG_NEARBY = "nearby";
    public static final String TAG_BEST = "best";
    public static final String TAG_ALL = "all";
    public static final String TAG_POPULAR = "popular";

    // MODES
    public static final int MODE_MY_PHOTOS = 0x01;
    public static final int MODE_MY_FAVORITE_PHOTOS = 0x02;
    public static final int MODE_SELECTED_USERS_PHOTOS = 0x03;
    public static final int MODE_SHOW_PHOTOS_AT_PLACE = 0x04;
    /**
     * UserListFragment sends this value under EXTRA_SHOW_PHOTOS_MODE; the five mode codes are the
     * distinct ints 0x01 to 0x05, and a new mode needs a value not already used.
     */
    public static final int MODE_SHOW_PHOTOS_OF_USER = 0x05;

    // DATABASE
    // Table names
    public static final String TABLE_NAME_PANPHOTO = "panPhoto";
    public static final String TABLE_NAME_PANUSER = "panUser";
    // column
    public static final String _ID = "_id";
    // column PanPhoto-fields
    public static final String PANPHOTO_PHOTOID = "photoId";
    public static final String PANPHOTO_TITLE = "title";
    /**
     * Same string as PANUSER_USERID, so both tables have a userId column, and a query that reads
     * both tables has to qualify it by table.
     */
    public static final String PANPHOTO_USERID = "userId";
    public static final String PANPHOTO_ISFAV = "isFavorite";
    public static final String PANPHOTO_ISLIKED = "isLiked";
    public static final String PANPHOTO_OWNERNAME = "ownerName";
    public static final String PANPHOTO_POS_LATITUDE = "latitude";
    public static final String PANPHOTO_POS_LONGITUDE = "longitude";
    public static final String PANPHOTO_PLACEID = "placeId";
    public static final String PANPHOTO_PLACENAME = "placeName";
    public static final String PANPHOTO_ORIENTATION = "orientation";

    // column panUser-field
    public static final String PANUSER_USERID = "userId";
    public static final String PANUSER_NAME = "userName";
    public static final String PANUSER_MYPHOTOCOUNT = "photoCount";
    public static final String PANUSER_MYFAVPHOTOCOUNT = "favPhotoCount";
    public static final String PANUSER_MYFAVUSERCOUNT = "favUserCount";
    public static final String PANUSER_HOMEPAGE = "homePage";
    public static final String PANUSER_ISMY = "isMyUser";
    /**
     * Same column name as PANPHOTO_ISFAV; each table has its own isFavorite column.
     */
    public static final String PANUSER_ISFAV = "isFavorite";

    /**
     * Twelve columns; orientation comes before placeId here, unlike the field order above, so code
     * that reads a cursor built from this array by index must follow this array's order.
     */
    public static final String[] PANPHOTO_AllCOLUMNS = new String[] { _ID, PANPHOTO_PHOTOID, PANPHOTO_TITLE, PANPHOTO_USERID, PANPHOTO_ISFAV,
            PANPHOTO_ISLIKED, PANPHOTO_OWNERNAME, PANPHOTO_POS_LATITUDE, PANPHOTO_POS_LONGITUDE, PANPHOTO_ORIENTATION, PANPHOTO_PLACEID, PANPHOTO_PLACENAME };

    /**
     * Nine columns in field order; both arrays start with _id, the column name Android's
     * CursorAdapter requires.
     */
    public static final String[] PANUSER_AllCOLUMNS = new String[] { _ID, PANUSER_USERID, PANUSER_NAME, PANUSER_MYPHOTOCOUNT, PANUSER_MYFAVPHOTOCOUNT,
            PANUSER_MYFAVUSERCOUNT, PANUSER_HOMEPAGE, PANUSER_ISMY, PANUSER_ISFAV };

    // REQUEST CODES
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Results come back tagged with these codes, so codes handled by the same activity must
     * differ; 1, 2, the location permission code 3 and 9000 are all distinct.
     */
    public static final int REQUEST_PLACE_PICKER = 1;
    public static final int REQUEST_VIEW_PAGER = 2;

    public static final String GOOGLE_ACCOUNTS = "accounts";
    public static final String GOOGLE_SETSID = "SetSID";
    public static final String GOOGLE_CHECK_COOKIE = "CheckCookie";
    public static final String GOOGLE_SMS_AUTH = "SmsAuthInterstitial";
    public static final String GOOGLE_SIGN_IN = "ServiceLogin";
    public static final String GOOGLE_SIGN_IN_CHALLENGE = "signin/challenge";
    public static final String GOOGLE_FINISH_SIGN_IN = "FinishSignIn";

    public static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36";
    public static final int BITMAP_SAMPLE_SIZE = 2;
    public static final int AVATAR_SIZE_SMALL = 32;
    public static final int AVATAR_SIZE_LARGE = 120;

    // StateChange
    public static final String STATE_SUBTITLE = "subtitle";
    /**
     * Bundle keys for saved state; "title" repeats PANPHOTO_TITLE's string, but a state key and a
     * column name do not clash.
     */
    public static final String STATE_TITLE = "title";
    public static final String STATE_SLIDE_SHOW_ENABLED = "slideshowEnabled";
    public static final String STATE_SLIDE_SHOW_RUNNING = "slideshowRunning";
    public static final String STATE_PHOTO_PLACES_MODE = "photoPlacesMode";
    public static final String STATE_CURRENT_PHOTO = "currentPhoto";
    public static final String STATE_GRID_POSITION = "gridPosition";
    public static final String STATE_POSITION = "position";
    public static final String STATE_PHOTO_OF_USER_MODE = "photoOfUserMode";
    public static final String STATE_PANIO_BEAN = "panioBean";
    /**
     * A state key whose string differs from EXTRA_BACK_TO_PREVIOUS_ACTIVITY, so saved state and
     * intent extras use separate keys for this flag.
     */
    public static final String STATE_BACK_TO_PREVIOUS_ACTIVITY = "onUserIconGoBackToPreviousActivity";
    public static final String STATE_CURRENT_PHOTO_USER = "currentPhotoUser";

    public static final String REQUESTING_LOCATION_UPDATES_KEY = "requestingLocationUpdates";
	public static final int FINE_LOCATION_PERMISSION_REQUEST = 3;
}
