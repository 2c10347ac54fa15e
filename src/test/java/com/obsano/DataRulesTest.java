/*
 * Checks PanioDAO against a real SQLite store and the list types that turn photos, tags, places
 * and bounds into arrays, cursors and coordinates. Photos go in through replacePhotoList, the
 * favourite and like toggles or updateDetailsToPhoto, and come back through per-user and favourite
 * cursors, lookups and counts. Users follow the same pattern, including which fields survive a
 * later replaceUserList. An upgrade test writes a version 23 store by hand before the DAO opens
 * it, and the remaining tests cover order and round trips in PanPhotoList, PanTagList,
 * PanPlacesList, PanPlace and PanioLatLngBounds.
 */
package com.obsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoList;
import com.obsano.data.PanPlace;
import com.obsano.data.PanPlacesList;
import com.obsano.data.PanTagList;
import com.obsano.data.PanUser;
import com.obsano.data.PanioDAO;
import com.obsano.data.PanioLatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The store (PanioDAO with PanioSQLHelper) and the list conversions the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keys by photo id in a LinkedHashMap, so the list keeps argument order; a repeated id keeps
     * its first position but takes the later photo.
     */
    static PanPhotoList photos(PanPhoto... photos) {
        LinkedHashMap<Integer, PanPhoto> map = new LinkedHashMap<>();
        for (PanPhoto photo : photos) {
            map.put(photo.getPhotoId(), photo);
        }
        PanPhotoList list = new PanPhotoList();
        list.setPhotoMap(map);
        return list;
    }

    /**
     * Every photo gets the same position, so stored photos must read back as LatLng(48.1, 11.5).
     */
    static PanPhoto photo(int id, int userId, boolean favorite) {
        PanPhoto photo = new PanPhoto();
        photo.setPhotoId(id);
        photo.setTitle("photo " + id);
        photo.setUserId(userId);
        photo.setFavorite(favorite);
        photo.setLatitude("48.1");
        photo.setLongitude("11.5");
        photo.setOrientation("portrait");
        return photo;
    }

    /**
     * Reads from the cursor's current row to the end without calling moveToFirst, so it relies on
     * the DAO cursors already standing on their first row.
     */
    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new java.util.ArrayList<>();
        while (!cursor.isAfterLast()) {
            ids.add(PanPhoto.cursorToPhoto(cursor).getPhotoId());
            cursor.moveToNext();
        }
        return ids;
    }

    @Test
    public void replacedPhotosAreListedPerUserAndAsFavourites() {
        PanioDAO dao = new PanioDAO(context);
        // The second replace does not remove the first batch: user 7 still owns 5 and 9, listed
        // newest first as [9, 5].
        dao.replacePhotoList(photos(photo(5, 7, false), photo(9, 7, false), photo(3, 8, false)));
        dao.replacePhotoList(photos(photo(2, 8, true), photo(4, 9, true)));
        assertEquals(List.of(9, 5), ids(dao.getPhotosCursor(7, false)));
        // The favourite cursor ignores the user id, so photos of users 8 and 9 appear.
        assertEquals("favourites of any owner, newest stored first", List.of(4, 2), ids(dao.getPhotosCursor(7, true)));
        dao.replacePhotoList(photos(photo(5, 7, true)));
        // Storing 5 again as a favourite moves it out of user 7's plain list and to the head of
        // the favourites, even with user id 0.
        assertEquals(List.of(9), ids(dao.getPhotosCursor(7, false)));
        assertEquals(List.of(5, 4, 2), ids(dao.getPhotosCursor(0, true)));
        PanPhoto stored = dao.getPhotoByPhotoId(9);
        assertEquals("photo 9", stored.getTitle());
        assertEquals(new LatLng(48.1, 11.5), stored.getPosition());
        assertEquals("portrait", stored.getOrientation());
        assertEquals(3, dao.getFavoritePhotoCount());
        // The per-user count includes favourites: 5 and 9 give 2.
        assertEquals(2, dao.getPhotoCountByUserId(7));
    }

    @Test
    public void favouriteAndLikeActionsToggleAndStoreUnknownPhotos() {
        PanioDAO dao = new PanioDAO(context);
        PanPhoto photo = photo(11, 7, false);
        // Photo 11 is not yet stored; the action stores it and also flips the flag on the passed
        // object.
        dao.doPhotoFavoriteAction(photo);
        assertTrue(photo.isFavorite());
        assertTrue(dao.getPhotoByPhotoId(11).isFavorite());
        dao.doPhotoLikeAction(photo);
        assertTrue(dao.getPhotoByPhotoId(11).isLiked());
        dao.doPhotoFavoriteAction(photo);
        // The second favourite action clears the flag but leaves the like untouched.
        assertFalse(dao.getPhotoByPhotoId(11).isFavorite());
        assertTrue(dao.getPhotoByPhotoId(11).isLiked());

        PanPhoto details = new PanPhoto();
        details.setPhotoId(11);
        details.setLatitude("1.5");
        details.setLongitude("2.5");
        details.setFavorite(true);
        // The details overwrite position and both flags, so liked falls back to false, while the
        // stored title, absent from the details, stays.
        dao.updateDetailsToPhoto(details);
        PanPhoto stored = dao.getPhotoByPhotoId(11);
        assertEquals(new LatLng(1.5, 2.5), stored.getPosition());
        assertTrue(stored.isFavorite());
        assertFalse(stored.isLiked());
        assertEquals("photo 11", stored.getTitle());
    }

    @Test
    public void usersAreInsertedUpdatedCountedAndFavourited() {
        PanioDAO dao = new PanioDAO(context);
        PanUser user = new PanUser(42);
        user.setUserName("Ann");
        // User 42 is unknown, so the first toggle stores it as a favourite and the second clears
        // it again, which keeps it out of the count of 2 below.
        dao.doUserFavoriteAction(user);
        assertTrue(dao.getUserById(42).isFavorite());
        dao.doUserFavoriteAction(user);
        assertFalse(dao.getUserById(42).isFavorite());

        PanUser fav1 = new PanUser(1);
        fav1.setUserName("One");
        fav1.setFavorite(true);
        PanUser fav2 = new PanUser(2);
        fav2.setUserName("Two");
        fav2.setFavorite(true);
        dao.replaceUserList(List.of(fav1, fav2));
        assertEquals(2, dao.countFavUsers());
        assertEquals(2, dao.getFavoriteUserCount());
        assertEquals(2, dao.getMyFavoriteUser().size());

        dao.replacePhotoList(photos(photo(77, 5, false)));
        PanUser owner = new PanUser(43);
        owner.setUserName("Owner");
        // Stores owner 43 and reassigns photo 77, stored with owner 5, to that user.
        dao.updateUserDetails(77, owner);
        assertEquals("Owner", dao.getUserById(43).getUserName());
        assertEquals(43, dao.getPhotoByPhotoId(77).getUserId());
        owner.setUserName("Renamed");
        owner.setMyUser(true);
        // With no photo id only the user row changes; setting the my-user flag makes this the user
        // getMyUser returns.
        dao.updateUserDetails(null, owner);
        assertEquals("Renamed", dao.getMyUser().getUserName());
        dao.updatePhotoCountForUserId(43, 12);
        assertEquals(12, dao.getMyPhotoCount(43));
        // An unknown user has a photo count of 0 rather than an error.
        assertEquals(0, dao.getMyPhotoCount(99));
        PanUser listed = new PanUser(43);
        listed.setUserName("Renamed");
        listed.setFavorite(true);
        // The listed copy lacks the my-user flag and photo count, yet both stored values survive
        // the replace.
        dao.replaceUserList(List.of(listed));
        assertEquals("a listed user keeps what the list doesn't carry", 43, dao.getMyUser().getUserId());
        assertEquals(12, dao.getMyPhotoCount(43));

        dao.dropCreateTables();
        assertNull(dao.getMyUser());
        assertNull(dao.getPhotoByPhotoId(77));
    }

    @Test
    public void version23StoreKeepsItsPhotosOnUpgrade() {
        // Builds the older schema at the path the DAO opens, without the place columns the DAO
        // reads, so opening it must run the upgrade from version 23.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("panio.db"), null);
        old.execSQL("CREATE TABLE panPhoto (_id integer primary key autoincrement, photoId integer unique not null, title text, "
                + "userId integer not null, isFavorite integer, isLiked integer, ownerName text, latitude text, longitude text, orientation text)");
        old.execSQL("CREATE TABLE panUser (_id integer primary key autoincrement, userId integer unique not null, userName text not null, "
                + "photoCount integer, favPhotoCount integer, favUserCount integer, homePage text, isMyUser integer, isFavorite integer)");
        old.execSQL("INSERT INTO panPhoto (photoId, title, userId, isFavorite, isLiked, ownerName, latitude, longitude, orientation) "
                + "VALUES (8, 'kept', 3, 1, 0, 'Bo', '1', '2', 'landscape')");
        old.setVersion(23);
        old.close();

        PanioDAO dao = new PanioDAO(context);
        PanPhoto kept = dao.getPhotoByPhotoId(8);
        assertEquals("kept", kept.getTitle());
        // The upgrade keeps the old row and leaves its new place column null.
        assertNull(kept.getPlaceId());
        dao.replacePhotoList(photos(photo(9, 3, true)));
        // Photo 8 was already a favourite, so one new favourite makes 2.
        assertEquals(2, dao.getFavoritePhotoCount());
    }

    @Test
    public void photoListConvertsInInsertionOrder() {
        PanPhoto first = photo(30, 1, false);
        first.setPlaceId("p1");
        first.setPlaceName("Square");
        PanPhotoList list = photos(first, photo(20, 2, true));
        MatrixCursor cursor = list.getMatrixCursor();
        // The matrix cursor stands on its first row already, and column 0 holds 0 there, not the
        // photo id 30.
        assertEquals(0, cursor.getInt(0));
        PanPhoto read = PanPhoto.cursorToPhoto(cursor);
        assertEquals(30, read.getPhotoId());
        assertEquals("Square", read.getPlaceName());
        cursor.moveToNext();
        // Photo 20 is a favourite, but the flag is lost in the cursor.
        assertFalse("the cursor carries no favourite flag", PanPhoto.cursorToPhoto(cursor).isFavorite());
        assertEquals(20, list.toArray()[1].getPhotoId());
        assertEquals(List.of(new LatLng(48.1, 11.5), new LatLng(48.1, 11.5)), list.toLatLngList());
        assertEquals(30, list.toArrayList().get(0).getPhotoId());
    }

    @Test
    public void tagListAddsTheDefaultsAfterTheTags() {
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("Night", "night");
        HashMap<String, String> defaults = new HashMap<>();
        defaults.put("popular", "Most popular");
        defaults.put("all", "All photos");
        PanTagList list = new PanTagList(tags, defaults);
        // Tags contribute their keys first, then the defaults their display texts.
        assertArrayEquals(new String[]{"Night", "All photos", "Most popular"}, list.getTagsAsArray());
        // getTagMap maps a default's display text back to its key, the reverse of the map passed
        // in.
        assertEquals("popular", list.getTagMap().get("Most popular"));
    }

    @Test
    public void placesListArrayFollowsItsIds() {
        PanPlacesList places = new PanPlacesList();
        places.getPlacesMap().put(1, new PanPlace("B", 1, 2));
        places.getPlacesMap().put(0, new PanPlace("A", 3, 4));
        // Place 0 was put second but comes first: the array is indexed by id, not by insertion
        // order.
        assertEquals("A", places.getMapAsArray()[0].getName());
        assertEquals("B", places.getMapAsArray()[1].getName());
    }

    @Test
    public void placeAndBoundsSurviveSerialisedState() {
        // All four coordinates are exactly representable as doubles, so the corners can be
        // compared with plain equality.
        LatLngBounds bounds = new LatLngBounds(new LatLng(1.25, 2.5), new LatLng(3.125, 4.0625));
        LatLngBounds back = new PanioLatLngBounds(bounds).getLatLngBounds();
        assertEquals(bounds.southwest, back.southwest);
        assertEquals(bounds.northeast, back.northeast);
        // The constructor takes name, latitude and longitude, as the next two checks show.
        PanPlace place = new PanPlace("X", 52.5, 13.25);
        assertEquals(52.5, place.getLocation().getLatitude(), 0);
        assertEquals(new LatLng(52.5, 13.25), place.getPosition());
    }
}
