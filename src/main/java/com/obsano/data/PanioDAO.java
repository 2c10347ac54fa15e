/*
 * Keeps the app's local SQLite copy of photos and users, plus a JPEG cache of their bitmaps. The
 * query and write methods first call open(), which gets one writable database from PanioSQLHelper
 * and keeps it in mDB, so all calls on one instance share that connection. Server lists are merged
 * in bulk through REPLACE statements inside a transaction. A single favorite or like toggle flips
 * the flag on the passed object, then updates the stored row or inserts it. cleanup prunes rows
 * that are neither favorites nor the own user's, booleans are stored as 1 and 0 through
 * makeSqlBoolean, and methods that return a Cursor leave closing it to the caller.
 */
package com.obsano.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.util.Log;

import com.obsano.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class PanioDAO {

	private static String TAG = PanioDAO.class.getSimpleName();

	/**
	 * Null until the first open(); after that, every data method reuses this handle instead of
	 * asking the helper again.
	 */
	private SQLiteDatabase mDB = null;
	private PanioSQLHelper mHelper;

	public PanioDAO(Context context) {
		mHelper = new PanioSQLHelper(context);
	}

	/**
	 * Only the first call asks the helper for the database; later calls return at once because mDB
	 * is set. A failure to open or create the database surfaces as an SQLException to whichever
	 * method called open().
	 */
	private void open() throws SQLException {
		if (mDB == null) {
			mDB = mHelper.getWritableDatabase();
		}
	}

	public void close() {
		mHelper.close();
	}

	/**
	 * Writes every photo of the list in one transaction, so a row that throws rolls back the whole
	 * list in endTransaction. The twelve placeholders fill the panPhoto columns in the order of
	 * their CREATE statement, so adding a column means changing both. Because photoId is unique,
	 * REPLACE deletes an existing row with the same photoId and inserts a new one. That row gets a
	 * fresh _id and takes isFavorite and isLiked from the passed photo, not from the stored row.
	 */
	public void replacePhotoList(PanPhotoList photoList) {
		open();
		String SQL = "REPLACE INTO panPhoto VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";
		SQLiteStatement sqLiteStatement = mDB.compileStatement(SQL);
		mDB.beginTransaction(); // begin the transaction for optimization
		try {
			for (int photoId : photoList.getPhotoMap().keySet()) {
				PanPhoto panPhoto = photoList.getPhotoMap().get(photoId);

				// Clears the previous photo's values, so a parameter that is not bound again
				// becomes NULL instead of carrying old data.
				sqLiteStatement.clearBindings();
				// first parameter (index 1) is left unbound for the primary key (_id)
				sqLiteStatement.bindLong(2, panPhoto.getPhotoId());
				sqLiteStatement.bindString(3, panPhoto.getTitle());
				sqLiteStatement.bindLong(4, panPhoto.getUserId());
				sqLiteStatement.bindLong(5, makeSqlBoolean(panPhoto.isFavorite()));
				sqLiteStatement.bindLong(6, makeSqlBoolean(panPhoto.isLiked()));
				sqLiteStatement.bindString(7, panPhoto.getOwnerName());
				sqLiteStatement.bindString(8, panPhoto.getLatitude());
				sqLiteStatement.bindString(9, panPhoto.getLongitude());
				sqLiteStatement.bindString(10, panPhoto.getOrientation());
				// bindString rejects null, so a missing place id or place name is stored as an
				// empty string instead of NULL.
				sqLiteStatement.bindString(11, (panPhoto.getPlaceId() == null ? "" : panPhoto.getPlaceId()));
				sqLiteStatement.bindString(12, (panPhoto.getPlaceName() == null ? "" : panPhoto.getPlaceName()));
				sqLiteStatement.execute();

			}
			mDB.setTransactionSuccessful(); // set the transaction successful
		} finally {
			mDB.endTransaction(); // this will commit or rollback the transaction
			sqLiteStatement.close();
		}
	}

	/**
	 * Merges users into panUser in one transaction, taking userId, userName and isFavorite from
	 * each passed user. REPLACE on the unique userId deletes the old row and inserts a new one
	 * with a new _id. The stored values for indexes 4 to 8 must therefore be read by getUserById
	 * before the statement runs. That lookup uses the same connection, so it also sees users
	 * written earlier in this loop.
	 */
	public void replaceUserList(List<PanUser> userList) {
		open();
		String SQL = "REPLACE INTO panUser VALUES (?,?,?,?,?,?,?,?,?);";
		SQLiteStatement sqLiteStatement = mDB.compileStatement(SQL);
		mDB.beginTransaction(); // begin the transaction for optimization
		try {
			for (PanUser panUser : userList) {
				// Indexes 4 to 8 come from the stored row, so a replaced user keeps its photoCount,
				// favPhotoCount, favUserCount, homePage and isMyUser; a new user gets NULL there.
				PanUser storedUser = getUserById(panUser.getUserId());
				sqLiteStatement.clearBindings();
				// first parameter (index 1) is left unbound for the primary key (_id)
				sqLiteStatement.bindLong(2, panUser.getUserId());
				sqLiteStatement.bindString(3, panUser.getUserName());
				if (storedUser != null) {
					sqLiteStatement.bindLong(4, storedUser.getPhotoCount());
					sqLiteStatement.bindLong(5, storedUser.getFavPhotoCount());
					sqLiteStatement.bindLong(6, storedUser.getFavUserCount());
					// Left unbound when the stored homepage is null, because bindString rejects
					// null; after clearBindings the column is then written as NULL.
					if (storedUser.getHomepage() != null) {
						sqLiteStatement.bindString(7, storedUser.getHomepage());
					}
					sqLiteStatement.bindLong(8, makeSqlBoolean(storedUser.isMyUser()));
				}
				sqLiteStatement.bindLong(9, makeSqlBoolean(panUser.isFavorite()));
				sqLiteStatement.execute();
			}
			mDB.setTransactionSuccessful(); // set the transaction successful
		} finally {
			mDB.endTransaction(); // this will commit or rollback the transaction
			sqLiteStatement.close();
		}
	}

	/**
	 * Inserts all user fields, then reads the new row back by the _id that insert returned, so the
	 * result carries the values as the database stored them rather than the passed object. A
	 * userId that is already stored violates the unique constraint; insert then returns -1 and the
	 * follow-up query finds no row.
	 */
	public PanUser insertUser(PanUser user) {
		open();
		ContentValues values = new ContentValues();
		values.put(PanioSQLHelper.PANUSER_COLUMN_USER_ID, user.getUserId());
		values.put(PanioSQLHelper.PANUSER_COLUMN_USER_NAME, user.getUserName());
		values.put(PanioSQLHelper.PANUSER_COLUMN_HOMEPAGE, user.getHomepage());
		values.put(PanioSQLHelper.PANUSER_COLUMN_PHOTO_COUNT, user.getPhotoCount());
		values.put(PanioSQLHelper.PANUSER_COLUMN_FAV_PHOTO_COUNT, user.getFavPhotoCount());
		values.put(PanioSQLHelper.PANUSER_COLUMN_FAV_USER_COUNT, user.getFavUserCount());
		values.put(PanioSQLHelper.PANUSER_COLUMN_IS_MY_USER, makeSqlBoolean(user.isMyUser()));
		values.put(PanioSQLHelper.PANUSER_COLUMN_IS_FAVORITE, makeSqlBoolean(user.isFavorite()));

		long insertId = mDB.insert(PanioSQLHelper.TABLE_PANUSER, null, values);
		Cursor cursor = mDB.query(PanioSQLHelper.TABLE_PANUSER,
				Constants.PANUSER_AllCOLUMNS, PanioSQLHelper.PANUSER_COLUMN_ID + "=" + insertId, null,
				null, null, null, null);
		cursor.moveToFirst();
		user = PanUser.cursorToUser(cursor);
		cursor.close();
		return user;
	}

	/**
	 * Saves the bitmap as a JPEG at quality 100 in cacheDir. The file is named from photoId when
	 * that is nonzero, otherwise from userId, each combined with the photo type through the
	 * patterns in Constants. An existing file of that name is deleted first so the new bitmap
	 * replaces it. Any exception while writing is logged and not rethrown.
	 */
	public void storeBitmap(Bitmap bitmap, int photoId, int userId, PanPhotoUrls.PanPhotoTypeEnum photoType,
			File cacheDir) {

		String fname = "";
		if (photoId != 0) {
			// use photoId
			fname = String.format(Constants.PANPHOTO_FILENAME_PATTERN, photoId, photoType.getType());
		} else if (userId != 0) {
			// use userId
			fname = String.format(Constants.AVATAR_FILENAME_PATTERN, userId, photoType.getType());
		}
		File file = new File(cacheDir, fname);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception during insertBitmap.");
		}
	}

	/**
	 * Maps true to SQL_TRUE (1) and false to SQL_FALSE (0), the integer form the boolean columns
	 * hold.
	 */
	private int makeSqlBoolean(boolean value) {
		return (value) ? PanioSQLHelper.SQL_TRUE : PanioSQLHelper.SQL_FALSE;
	}

	/**
	 * Matches the table's own row key _id rather than the server photoId; returns null when no row
	 * has that key.
	 */
	public PanPhoto getPhotoById(Long id) {
		PanPhoto panPhoto = null;
		open();
		Cursor cursor = mDB
				.query(PanioSQLHelper.TABLE_PANPHOTO, Constants.PANPHOTO_AllCOLUMNS,
						PanioSQLHelper.PANPHOTO_COLUMN_ID + "=" + id, null, null, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			panPhoto = PanPhoto.cursorToPhoto(cursor);
		}
		cursor.close();
		return panPhoto;
	}

	/**
	 * Matches the server photoId, which the schema keeps unique, so at most one row is found;
	 * returns null when the photo is not stored. The toggle actions use this to choose between
	 * insert and update.
	 */
	public PanPhoto getPhotoByPhotoId(int photoId) {
		PanPhoto panPhoto = null;
		open();
		Cursor cursor = mDB.query(PanioSQLHelper.TABLE_PANPHOTO,
				Constants.PANPHOTO_AllCOLUMNS, PanioSQLHelper.PANPHOTO_COLUMN_PHOTO_ID + "="
						+ photoId, null, null, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			panPhoto = PanPhoto.cursorToPhoto(cursor);
		}
		cursor.close();
		return panPhoto;
	}

	/**
	 * Finds the user by server userId, which is unique in panUser, and returns null when absent.
	 * replaceUserList, updateUserDetails and doUserFavoriteAction use that null to tell new users
	 * from stored ones.
	 */
	public PanUser getUserById(int userId) {
		PanUser user = null;
		open();
		Cursor cursor = mDB
				.query(PanioSQLHelper.TABLE_PANUSER, Constants.PANUSER_AllCOLUMNS,
						PanioSQLHelper.PANUSER_COLUMN_USER_ID + "=" + userId, null, null, null,
						null, null);
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			user = PanUser.cursorToUser(cursor);
		}
		cursor.close();
		return user;
	}

	/**
	 * Counts favorite users by loading their rows and reading the cursor size;
	 * getFavoriteUserCount gets its number through count(*) instead.
	 */
	public int countFavUsers() {
		open();
		Cursor cursor = mDB
				.query(PanioSQLHelper.TABLE_PANUSER,	Constants.PANUSER_AllCOLUMNS,
						PanioSQLHelper.PANUSER_COLUMN_IS_FAVORITE + "=" + makeSqlBoolean(true),
						null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns the first row marked isMyUser = 1, or null when none is marked. There is no ORDER
	 * BY, so which row comes first is not fixed if several are marked.
	 */
	public PanUser getMyUser() {
		PanUser myUser = null;
		open();
		Cursor cursor = mDB.query(PanioSQLHelper.TABLE_PANUSER,
				Constants.PANUSER_AllCOLUMNS, PanioSQLHelper.PANUSER_COLUMN_IS_MY_USER
						+ "=1", null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			myUser = PanUser.cursorToUser(cursor);
		}
		cursor.close();
		return myUser;
	}

	/**
	 * Collects the user's non-favorite photos keyed by photoId. getPhotosCursor has already moved
	 * to the first row, so the loop needs no moveToFirst; on an empty result the cursor is past
	 * the end and the map stays empty. The HashMap drops the cursor's photoId DESC order.
	 */
	public Map<Integer, PanPhoto> getMyPhotos(int userId) {
		open();
		Cursor cursor = getPhotosCursor(userId, false);
		Map<Integer, PanPhoto> photoMap = new HashMap<Integer, PanPhoto>();
		while (!cursor.isAfterLast()) {
			PanPhoto photo = PanPhoto.cursorToPhoto(cursor);
			photoMap.put(photo.getPhotoId(), photo);
			cursor.moveToNext();
		}
		cursor.close();
		return photoMap;
	}

	/**
	 * Returns the owner name stored on the user's non-favorite photo with the lowest _id, or null
	 * when the user has none. With ORDER BY _id ASC and LIMIT 1 the cursor holds at most one row,
	 * so moveToLast lands on that same row.
	 */
	public String getUsernameFromPhotos(int userId) {
		String username = null;
		open();
		Cursor cursor = mDB.query(PanioSQLHelper.TABLE_PANPHOTO,
				Constants.PANPHOTO_AllCOLUMNS,
				PanioSQLHelper.PANPHOTO_COLUMN_USER_ID + "=" + String.valueOf(userId) + " AND " +
				PanioSQLHelper.PANPHOTO_COLUMN_IS_FAVORITE + "=" + makeSqlBoolean(false), null,
				null, null, PanioSQLHelper.PANPHOTO_COLUMN_ID + " ASC", "1");
		Log.i(TAG, "getUsernameFromPhotos - cursor count: " + cursor.getCount());
		cursor.moveToLast();
		if (cursor.getCount() > 0) {
			PanPhoto photo = PanPhoto.cursorToPhoto(cursor);
			username = photo.getOwnerName();
		}
		cursor.close();
		return username;
	}

	/**
	 * Builds the photo query for both lists. With isFav false and userId 42, the clause is
	 * userId=42 AND isFavorite=0, ordered by photoId DESC. With isFav true the userId argument is
	 * ignored, and the clause is just isFavorite=1 ordered by _id DESC, so the most recently
	 * written row comes first. The cursor is returned on its first row, or past the end when
	 * empty, and the caller must close it.
	 */
	public Cursor getPhotosCursor(int userId, boolean isFav) {

		open();
		String WHERE_USER_ID = "";
		String ORDER_BY = "";
		if (!isFav) {
			WHERE_USER_ID = PanioSQLHelper.PANPHOTO_COLUMN_USER_ID + "="
					+ String.valueOf(userId) + " AND ";
		}
		if (!isFav) {
			// my photos are sorted by photoId, favorites by insertion order (_id)
			ORDER_BY = PanioSQLHelper.PANPHOTO_COLUMN_PHOTO_ID + " DESC";
		}
		else {
			ORDER_BY = PanioSQLHelper.PANPHOTO_COLUMN_ID + " DESC";
		}

		Cursor cursor = mDB.query(PanioSQLHelper.TABLE_PANPHOTO,
						Constants.PANPHOTO_AllCOLUMNS, WHERE_USER_ID 
						+ PanioSQLHelper.PANPHOTO_COLUMN_IS_FAVORITE + "=" + makeSqlBoolean(isFav), null, null, null, ORDER_BY, null);
		Log.i(TAG, "getPhotosCursor - cursor count: " + cursor.getCount());
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Returns all favorite users positioned on the last row rather than the first; the caller must
	 * close the cursor.
	 */
	public Cursor getFavoriteUserListCursor() {
		open();
		Cursor cursor = mDB.query(PanioSQLHelper.TABLE_PANUSER,
				Constants.PANUSER_AllCOLUMNS, PanioSQLHelper.PANUSER_COLUMN_IS_FAVORITE + "=" + makeSqlBoolean(true),
						null, null, null, null, null);
		Log.i(TAG, "getFavoriteUserListCursor - cursor count: " + cursor.getCount());
		cursor.moveToLast();
		return cursor;
	}

	public Map<Integer, PanPhoto> getFavoritePhotos() {
		open();
		Cursor cursor = getPhotosCursor(0, true);
		Map<Integer, PanPhoto> photoMap = new HashMap<Integer, PanPhoto>();
		while (!cursor.isAfterLast()) {
			PanPhoto photo = PanPhoto.cursorToPhoto(cursor);
			photoMap.put(photo.getPhotoId(), photo);
			cursor.moveToNext();
		}
		cursor.close();
		return photoMap;
	}

	/**
	 * Loads every user with isFavorite=1 into a list, in the order the query returns them; an
	 * empty result gives an empty list.
	 */
	public List<PanUser> getMyFavoriteUser() {
		open();
		Cursor cursor = mDB.query(PanioSQLHelper.TABLE_PANUSER,
				Constants.PANUSER_AllCOLUMNS, PanioSQLHelper.PANUSER_COLUMN_IS_FAVORITE + "=1",
						null, null, null, null, null);
		Log.i(TAG, "getMyFavoriteUser - cursor count: " + cursor.getCount());
		cursor.moveToFirst();
		List<PanUser> favUsers = new ArrayList<PanUser>();
		while (!cursor.isAfterLast()) {
			PanUser user = PanUser.cursorToUser(cursor);
			favUsers.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		return favUsers;
	}

	/**
	 * Counts all stored photos of the user, favorites and non-favorites alike. count(*) without
	 * GROUP BY yields one row, whose column 0 holds the number; the else branch returns 0 for a
	 * cursor with no rows.
	 */
	public int getPhotoCountByUserId(int userId) {
		open();
		Cursor cursor = mDB.rawQuery(
				"select count(*) from " + PanioSQLHelper.TABLE_PANPHOTO + " where "
						+ PanioSQLHelper.PANPHOTO_COLUMN_USER_ID + " = '" + userId + "'", null);
		Log.i(TAG, "getPhotoCountByUserId - cursor count: " + cursor.getCount());
		cursor.moveToFirst();
		int count = cursor.getCount();
		if (count > 0) {
			count = cursor.getInt(0);
			cursor.close();
			return count;
		} else {
			cursor.close();
			return 0;
		}
	}

	/**
	 * Counts every stored favorite photo, whoever owns it.
	 */
	public int getFavoritePhotoCount() {
		open();
		Cursor cursor = mDB.rawQuery(
				"select count(*) from " + PanioSQLHelper.TABLE_PANPHOTO + " where "
						+ PanioSQLHelper.PANPHOTO_COLUMN_IS_FAVORITE + " = '1'", null);
		Log.i(TAG, "getFavoritePhotoCount - cursor count: " + cursor.getCount());
		cursor.moveToFirst();
		int count = cursor.getCount();
		if (count > 0) {
			count = cursor.getInt(0);
			cursor.close();
			return count;
		} else {
			cursor.close();
			return 0;
		}
	}

	/**
	 * Counts favorite users with one count(*) query instead of loading their rows as countFavUsers
	 * does.
	 */
	public int getFavoriteUserCount() {
		open();
		Cursor cursor = mDB.rawQuery(
				"select count(*) from " + PanioSQLHelper.TABLE_PANUSER + " where "
						+ PanioSQLHelper.PANUSER_COLUMN_IS_FAVORITE + " = '1'", null);
		Log.i(TAG, "getFavoriteUserCount - cursor count: " + cursor.getCount());
		cursor.moveToFirst();
		int count = cursor.getCount();
		if (count > 0) {
			count = cursor.getInt(0);
			cursor.close();
			return count;
		} else {
			cursor.close();
			return 0;
		}
	}

	/**
	 * Reads the photoCount stored on the user's row, as written by insertUser or
	 * updatePhotoCountForUserId or kept by replaceUserList. It does not count panPhoto rows, and
	 * it returns 0 when the user is not stored.
	 */
	public int getMyPhotoCount(int myUserId) {
		open();
		Cursor cursor = mDB.rawQuery(
				"select " + PanioSQLHelper.PANUSER_COLUMN_PHOTO_COUNT + " from " + PanioSQLHelper.TABLE_PANUSER + " where "
						+ PanioSQLHelper.PANUSER_COLUMN_USER_ID + " = '" + myUserId + "'", null);
		Log.i(TAG, "getMyPhotoCount - cursor count: " + cursor.getCount());
		cursor.moveToFirst();
		int count = cursor.getCount();
		if (count > 0) {
			count = cursor.getInt(0);
			cursor.close();
			return count;
		} else {
			cursor.close();
			return 0;
		}
	}

	/**
	 * Updates the photo count only on a user row that is already stored; when no row has this
	 * userId nothing changes and the log shows 0 updated rows.
	 */
	public void updatePhotoCountForUserId(int userId, int photoCount) {
		open();
		String dbTable = PanioSQLHelper.TABLE_PANUSER;
		ContentValues values = new ContentValues();
		values.put(PanioSQLHelper.PANUSER_COLUMN_PHOTO_COUNT, photoCount);
		long index = mDB.update(dbTable, values, PanioSQLHelper.PANUSER_COLUMN_USER_ID + "="
				+ userId, null);
		Log.i(TAG, "updatePhotoCountForUserId - table: " + dbTable + " updated rows:" + index);
	}

	/**
	 * Same pattern for favPhotoCount: an absent user leaves the table unchanged.
	 */
	public void updateFavPhotoCountForUserId(int userId, int favPhotoCount) {
		open();
		String dbTable = PanioSQLHelper.TABLE_PANUSER;
		ContentValues values = new ContentValues();
		values.put(PanioSQLHelper.PANUSER_COLUMN_FAV_PHOTO_COUNT, favPhotoCount);
		long index = mDB.update(dbTable, values, PanioSQLHelper.PANUSER_COLUMN_USER_ID + "="
				+ userId, null);
		Log.i(TAG, "updateFavPhotoCountForUserId - table: " + dbTable + " updated rows:" + index);
	}

	/**
	 * Same pattern for favUserCount: an absent user leaves the table unchanged.
	 */
	public void updateFavUserCountForUserId(int userId, int favUserCount) {
		open();
		String dbTable = PanioSQLHelper.TABLE_PANUSER;
		ContentValues values = new ContentValues();
		values.put(PanioSQLHelper.PANUSER_COLUMN_FAV_USER_COUNT, favUserCount);
		long index = mDB.update(dbTable, values, PanioSQLHelper.PANUSER_COLUMN_USER_ID + "="
				+ userId, null);
		Log.i(TAG, "updateFavUserCountForUserId - table: " + dbTable + " updated rows:" + index);
	}

	/**
	 * Renames an already stored user; no row is inserted when the userId is absent.
	 */
	public void updateUserNameForUserId(int userId, String username) {
		open();
		String dbTable = PanioSQLHelper.TABLE_PANUSER;
		ContentValues values = new ContentValues();
		values.put(PanioSQLHelper.PANUSER_COLUMN_USER_NAME, username);
		long index = mDB.update(dbTable, values, PanioSQLHelper.PANUSER_COLUMN_USER_ID + "="
				+ userId, null);
		Log.i(TAG, "updateUserNameForUserId - table: " + dbTable + " updated rows:" + index);
	}

	/**
	 * Passes Constants.DB_VERSION as both the old and the new version, so the branch onUpgrade
	 * takes depends on that value. The value 23 only adds the place columns; any other value drops
	 * both tables and recreates them empty.
	 */
	public void dropCreateTables() {
		open();
		mHelper.onUpgrade(mDB, Constants.DB_VERSION, Constants.DB_VERSION);
	}

	/**
	 * Optionally reassigns one photo, then upserts the user. A non-null id is matched against
	 * photoId, not _id, and that photo's userId is set to the user's. When getUserById finds no
	 * row, the user is inserted with only name, userId and the two flags, so counts and homepage
	 * stay NULL. Otherwise those four columns are overwritten in place, which keeps the row's _id
	 * and stored counts.
	 */
	public void updateUserDetails(Integer id, PanUser user) {
		open();
		ContentValues values = new ContentValues();
		if (id != null) {
			values.put(PanioSQLHelper.PANPHOTO_COLUMN_USER_ID, user.getUserId());
			long index = mDB.update(PanioSQLHelper.TABLE_PANPHOTO, values,
					PanioSQLHelper.PANPHOTO_COLUMN_PHOTO_ID + "=" + id, null);
			Log.i(TAG, "updateUserDetails - table: " + PanioSQLHelper.TABLE_PANPHOTO
					+ " updated rows:" + index);
		}
		ContentValues userValues = new ContentValues();
		userValues.put(PanioSQLHelper.PANUSER_COLUMN_USER_NAME, user.getUserName());
		userValues.put(PanioSQLHelper.PANUSER_COLUMN_USER_ID, user.getUserId());
		userValues.put(PanioSQLHelper.PANUSER_COLUMN_IS_FAVORITE, user.isFavorite());
		userValues.put(PanioSQLHelper.PANUSER_COLUMN_IS_MY_USER, user.isMyUser());
		PanUser check = getUserById(user.getUserId());
		if (check == null) {
			// insert PanUser
			long index = mDB.insert(PanioSQLHelper.TABLE_PANUSER, null, userValues);
			Log.i(TAG, "updateUserDetails - table: " + PanioSQLHelper.TABLE_PANUSER
					+ " inserted id:" + index);
		} else {
			// update PanUser
			long index = mDB.update(PanioSQLHelper.TABLE_PANUSER, userValues,
					PanioSQLHelper.PANUSER_COLUMN_USER_ID + "=" + user.getUserId(), null);
			Log.i(TAG, "updateUserDetails - table: " + PanioSQLHelper.TABLE_PANUSER
					+ " updated rows:" + index);
		}
	}

	/**
	 * Writes latitude, longitude and the favorite and like flags to the stored row with the same
	 * photoId. Title, place and the other columns keep their stored values, and nothing is
	 * inserted when the photo is not stored.
	 */
	public void updateDetailsToPhoto(PanPhoto photo) {
		open();
		String dbTable = PanioSQLHelper.TABLE_PANPHOTO;
		ContentValues values = new ContentValues();
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_LATITUDE, photo.getLatitude());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_LONGITUDE, photo.getLongitude());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_IS_FAVORITE, makeSqlBoolean(photo.isFavorite()));
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_IS_LIKED, makeSqlBoolean(photo.isLiked()));
		int index = mDB.update(dbTable, values,
				PanioSQLHelper.PANPHOTO_COLUMN_PHOTO_ID + "=" + photo.getPhotoId(), null);
		Log.i(TAG, "updatePhotoLocationDetails - table: " + dbTable + " updated rows:" + index);
	}

	/**
	 * Toggles the flag on the passed object itself before storing it, so the caller's photo shows
	 * the new state. Example: isFavorite false becomes true. If no row has its photoId, the whole
	 * photo is inserted with isFavorite 1; otherwise only that row's isFavorite column is set to
	 * 1.
	 */
	public void doPhotoFavoriteAction(PanPhoto photo) {
		open();
		photo.setFavorite(!photo.isFavorite());
		PanPhoto check = getPhotoByPhotoId(photo.getPhotoId());
		if (check == null) {
			insertPhoto(photo);
		}
		else {
			// update photo
			String dbTable = PanioSQLHelper.TABLE_PANPHOTO;
			ContentValues values = new ContentValues();
			values.put(PanioSQLHelper.PANPHOTO_COLUMN_IS_FAVORITE, makeSqlBoolean(photo.isFavorite()));
			int updatedRows = mDB.update(dbTable, values,
					PanioSQLHelper.PANPHOTO_COLUMN_PHOTO_ID + "=" + photo.getPhotoId(), null);
			Log.i(TAG, "doPhotoFavoriteAction - table: " + dbTable + " updated rows:" + updatedRows);
		}
	}

	/**
	 * Same toggle-then-store flow as doPhotoFavoriteAction, applied to isLiked; an update touches
	 * only the isLiked column.
	 */
	public void doPhotoLikeAction(PanPhoto photo) {
		open();
		photo.setLiked(!photo.isLiked());
		PanPhoto check = getPhotoByPhotoId(photo.getPhotoId());
		if (check == null) {
			insertPhoto(photo);
		}
		else {
			// update photo
			String dbTable = PanioSQLHelper.TABLE_PANPHOTO;
			ContentValues values = new ContentValues();
			values.put(PanioSQLHelper.PANPHOTO_COLUMN_IS_LIKED, makeSqlBoolean(photo.isLiked()));
			int updatedRows = mDB.update(dbTable, values,
					PanioSQLHelper.PANPHOTO_COLUMN_PHOTO_ID + "=" + photo.getPhotoId(), null);
			Log.i(TAG, "doPhotoLikeAction - table: " + dbTable + " updated rows:" + updatedRows);
		}
	}
	
	/**
	 * Flips the user's favorite flag in memory. It then either inserts the complete user through
	 * insertUser, whose returned copy is not used here, or updates only isFavorite on the row with
	 * that userId.
	 */
	public void doUserFavoriteAction(PanUser user) {
		open();
		user.setFavorite(!user.isFavorite());
		PanUser check = getUserById(user.getUserId());
		if (check == null) {
			insertUser(user);
		}
		else {
			// update user
			String dbTable = PanioSQLHelper.TABLE_PANUSER;
			ContentValues values = new ContentValues();
			values.put(PanioSQLHelper.PANUSER_COLUMN_IS_FAVORITE, makeSqlBoolean(user.isFavorite()));
			int updatedRows = mDB.update(dbTable, values,
					PanioSQLHelper.PANUSER_COLUMN_USER_ID + "=" + user.getUserId(), null);
			Log.i(TAG, "doUserFavoriteAction - table: " + dbTable + " updated rows:" + updatedRows);
		}
	}

	/**
	 * Inserts a full photo row without calling open() itself, so it relies on the caller having
	 * opened the database, as both toggle actions do. A photoId that is already stored breaks the
	 * unique constraint; insert then returns -1, which is only logged.
	 */
	private void insertPhoto(PanPhoto photo) {
		ContentValues values = new ContentValues();
		String dbTable = PanioSQLHelper.TABLE_PANPHOTO;
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_PHOTO_ID, photo.getPhotoId());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_TITLE, photo.getTitle());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_USER_ID, photo.getUserId());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_IS_FAVORITE, makeSqlBoolean(photo.isFavorite()));
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_IS_LIKED, makeSqlBoolean(photo.isLiked()));
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_OWNER_NAME, photo.getOwnerName());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_LATITUDE, photo.getLatitude());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_LONGITUDE, photo.getLongitude());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_ORIENTATION, photo.getOrientation());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_PLACE_ID, photo.getPlaceId());
		values.put(PanioSQLHelper.PANPHOTO_COLUMN_PLACE_NAME, photo.getPlaceName());
		long insertId = mDB.insert(dbTable, null, values);
		Log.i(TAG, "insertPhoto - table: " + dbTable + " insert id:" + insertId);
	}

	/**
	 * Prunes users that are neither favorite nor the own user, and photos that are not favorite
	 * and belong to a user other than myPanUserId. The two deletes touch different tables, so
	 * their order does not change the result.
	 */
	public void cleanup(int myPanUserId) {
		cleanupUserTable();
		cleanupPhotoTable(myPanUserId);
	}

	/**
	 * Deletes users whose isFavorite and isMyUser are both 0. A NULL in either column does not
	 * match =? in SQL, so such rows are kept. This covers users added by replaceUserList without a
	 * stored row, whose isMyUser is written as NULL.
	 */
	private void cleanupUserTable() {
		open();
		String dbTable = PanioSQLHelper.TABLE_PANUSER;
		String whereClause = PanioSQLHelper.PANUSER_COLUMN_IS_FAVORITE + "=? AND "
				+ PanioSQLHelper.PANUSER_COLUMN_IS_MY_USER + "=?";
		String[] whereArgs = new String[] {
				String.valueOf(makeSqlBoolean(false)),
				String.valueOf(makeSqlBoolean(false)) };
		int deletedRows = mDB.delete(dbTable, whereClause, whereArgs);
		Log.i(TAG, "cleanupUserTable - table: " + dbTable + " deletedRows: " + deletedRows);
	}

	/**
	 * Example with myPanUserId 7: a non-favorite photo of user 9 is deleted, while a non-favorite
	 * photo of user 7 and a favorite photo of user 9 stay.
	 */
	private void cleanupPhotoTable(int myPanUserId) {
		open();
		String dbTable = PanioSQLHelper.TABLE_PANPHOTO;
		String whereClause = PanioSQLHelper.PANPHOTO_COLUMN_IS_FAVORITE + "=? AND "
				+ PanioSQLHelper.PANPHOTO_COLUMN_USER_ID + "!=?";
		String[] whereArgs = new String[] {
				String.valueOf(makeSqlBoolean(false)),
				String.valueOf(myPanUserId) };
		int deletedRows = mDB.delete(dbTable, whereClause, whereArgs);
		Log.i(TAG, "cleanupPhotoTable - table: " + dbTable + " deletedRows: " + deletedRows);
	}
}
