/*
 * Defines the panUser and panPhoto schema and gives SQLiteOpenHelper the database name and
 * version. The framework then creates both tables on first open and calls onUpgrade when a stored
 * database has an older version. Column names are exposed as constants for the DAO, and booleans
 * are kept as the integers 1 and 0.
 */
package com.obsano.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class PanioSQLHelper extends SQLiteOpenHelper {
	
	/**
	 * SQLite has no boolean type, so flags are stored as these integers; the DAO converts through
	 * makeSqlBoolean, and some of its queries compare against a literal 1.
	 */
	public static final int SQL_TRUE = 1;
	public static final int SQL_FALSE = 0;
	
	private static final String TAG = PanioSQLHelper.class.getSimpleName();

	/** Database version. */
	private static final int DATABASE_VERSION = 24;

	/** Database name. */
	private static final String DATABASE_NAME = "panio.db";
	
	/***************************************************************************
	 * Table PanUser
	 **************************************************************************/
	
	// the name of the PanUser table
	public static final String TABLE_PANUSER = "panUser";
	
	// the PanUser field names
	public static final String PANUSER_COLUMN_ID = "_id";
	/**
	 * Server user id; unique and not null in the schema, which is the conflict that REPLACE in the
	 * DAO resolves by deleting the old row.
	 */
	public static final String PANUSER_COLUMN_USER_ID = "userId";
	public static final String PANUSER_COLUMN_USER_NAME = "userName";
	public static final String PANUSER_COLUMN_PHOTO_COUNT = "photoCount";
	public static final String PANUSER_COLUMN_FAV_PHOTO_COUNT = "favPhotoCount";
	public static final String PANUSER_COLUMN_FAV_USER_COUNT = "favUserCount";
	public static final String PANUSER_COLUMN_HOMEPAGE = "homePage";
	public static final String PANUSER_COLUMN_IS_MY_USER = "isMyUser";
	public static final String PANUSER_COLUMN_IS_FAVORITE = "isFavorite";

	// SQL to create the PanUser table
	private static final String TABLE_PANUSER_CREATE = "CREATE TABLE " + TABLE_PANUSER + " ("
			+ PANUSER_COLUMN_ID + " integer primary key autoincrement, "
			+ PANUSER_COLUMN_USER_ID + " integer unique not null, "
			+ PANUSER_COLUMN_USER_NAME + " text not null, "
			+ PANUSER_COLUMN_PHOTO_COUNT + " integer, "
			+ PANUSER_COLUMN_FAV_PHOTO_COUNT + " integer, "
			+ PANUSER_COLUMN_FAV_USER_COUNT + " integer, "
			+ PANUSER_COLUMN_HOMEPAGE + " text, "
			+ PANUSER_COLUMN_IS_MY_USER + " integer, "
			+ PANUSER_COLUMN_IS_FAVORITE + " integer"
			+ ");";

	// SQL to delete the PanUser table
	private static final String TABLE_PANUSER_DROP = "DROP TABLE IF EXISTS " + TABLE_PANUSER;
	
	/***************************************************************************
	 * Table PanPhoto
	 **************************************************************************/
	
	// The name of the PanPhoto table
	public static final String TABLE_PANPHOTO = "panPhoto";

	// The PanPhoto field names
	public static final String PANPHOTO_COLUMN_ID = "_id";
	/**
	 * Server photo id, unique and not null, so a lookup by photoId returns at most one row and
	 * inserting a stored photoId fails.
	 */
	public static final String PANPHOTO_COLUMN_PHOTO_ID = "photoId";
	public static final String PANPHOTO_COLUMN_TITLE = "title";
	public static final String PANPHOTO_COLUMN_USER_ID = "userId";
	public static final String PANPHOTO_COLUMN_IS_FAVORITE = "isFavorite";
	public static final String PANPHOTO_COLUMN_IS_LIKED = "isLiked";
	public static final String PANPHOTO_COLUMN_OWNER_NAME = "ownerName";
	public static final String PANPHOTO_COLUMN_LATITUDE = "latitude";
	public static final String PANPHOTO_COLUMN_LONGITUDE = "longitude";
	public static final String PANPHOTO_COLUMN_ORIENTATION = "orientation";
	public static final String PANPHOTO_COLUMN_PLACE_ID = "placeId";
	public static final String PANPHOTO_COLUMN_PLACE_NAME = "placeName";

	// SQL to create the PanPhoto table
	private static final String TABLE_PANPHOTO_CREATE = "CREATE TABLE " + TABLE_PANPHOTO + " ("
			+ PANPHOTO_COLUMN_ID + " integer primary key autoincrement, "
			+ PANPHOTO_COLUMN_PHOTO_ID + " integer unique not null, "
			+ PANPHOTO_COLUMN_TITLE + " text, "
			+ PANPHOTO_COLUMN_USER_ID + " integer not null,"
			+ PANPHOTO_COLUMN_IS_FAVORITE + " integer,"
			+ PANPHOTO_COLUMN_IS_LIKED + " integer,"
			+ PANPHOTO_COLUMN_OWNER_NAME + " text, "
			+ PANPHOTO_COLUMN_LATITUDE + " text, "
			+ PANPHOTO_COLUMN_LONGITUDE + " text, "
			+ PANPHOTO_COLUMN_ORIENTATION + " text, "
			+ PANPHOTO_COLUMN_PLACE_ID + " text, "
			+ PANPHOTO_COLUMN_PLACE_NAME + " text"
			+ ");";
	
	// SQL to delete the PanPhoto table
	private static final String TABLE_PANPHOTO_DROP = "DROP TABLE IF EXISTS " + TABLE_PANPHOTO;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The Android application context.
	 */
	public PanioSQLHelper(Context context) {
		// Passes no cursor factory; the version constant decides whether SQLiteOpenHelper calls
		// onCreate or onUpgrade when the database is opened.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		// The two tables have no foreign keys between them, so the order of creation does not
		// matter.
		database.execSQL(TABLE_PANPHOTO_CREATE);
		database.execSQL(TABLE_PANUSER_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Branches on the stored version. A version 23 database only lacks the two place columns,
		// which are added in place so its rows survive, and the break keeps this case from falling
		// into the default drop. Any other old version loses all rows, since both tables are
		// dropped and onCreate rebuilds the current schema.
		switch (oldVersion) {
		case 23:
			Log.w(TAG, "Upgrading panio db from version " + oldVersion
					+ " to " + newVersion + ".");
			// ADD COLUMN appends at the end of the table, the same position the CREATE statement
			// gives these columns, so the DAO's positional REPLACE lines up after the upgrade.
			database.execSQL("ALTER TABLE " + TABLE_PANPHOTO + " ADD COLUMN "
					+ PANPHOTO_COLUMN_PLACE_ID + " text");
			database.execSQL("ALTER TABLE " + TABLE_PANPHOTO + " ADD COLUMN "
					+ PANPHOTO_COLUMN_PLACE_NAME + " text");
			break;
		default:
			Log.w(TAG, "Upgrading panio db from version " + oldVersion
					+ " to " + newVersion + "; all data will be deleted!");
			database.execSQL(TABLE_PANPHOTO_DROP);
			database.execSQL(TABLE_PANUSER_DROP);
			onCreate(database);
			break;
		}
	}
}
