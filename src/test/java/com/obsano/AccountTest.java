/*
 * Robolectric tests of favourite photos, favourite users, a user's photos, my photos and sign-in,
 * run against a local PanoramioServer that each test instance starts and the @After method stops.
 * The tests drive MainActivity or ShowPhotosForPlaceOrUserActivity through helpers of other test
 * classes and poll with TestSupport.waitFor. They check three things: what the UI shows, what the
 * shared PanioDAO holds, and which requests reached the server, counted by substring through
 * requests. Signed-in tests first sign a user id in on the server, whose answers per id fix the
 * numbers asserted, such as 66 favourite photos for user 101.
 */
package com.obsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.support.design.widget.NavigationView;

import com.garmelin.GarmeLinApplication;
import com.obsano.activity.MainActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoList;
import com.obsano.data.PanUser;
import com.obsano.data.PanioDAO;
import com.obsano.fragment.PhotoTagsDialogFragment;
import com.obsano.fragment.SignInFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

import stub.panoramio.PanoramioServer;

/** Favourite photos, favourite users, a user's photos, my photos, account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A field initialiser, so each test gets its own server from JUnit's fresh instance per test.
     */
    private final PanoramioServer panoramio = TestSupport.startPanoramio();
    /**
     * Opens the same application database the activities use, so tests can seed it and inspect it.
     */
    private final PanioDAO dao = new PanioDAO(RuntimeEnvironment.getApplication());

    public AccountTest() {
        // Granted before any activity of any test starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopPanoramio() {
        panoramio.stop();
    }

    private void signedIn(int userId) {
        TestSupport.signedIn(panoramio, userId);
    }

    private long requests(String part) {
        // Matching is by substring, so callers pass specific parts such as photo_page=3.
        return panoramio.requests().stream().filter(r -> r.contains(part)).count();
    }

    @Test
    public void favouritePhotosSignedOutAreTheStoredOnes() {
        PanPhotoList stored = new PanPhotoList();
        LinkedHashMap<Integer, PanPhoto> map = new LinkedHashMap<>();
        // Three favourites are stored in id order; the grid is expected to list them in reverse,
        // 3003 first.
        for (int id = 3001; id <= 3003; id++) {
            PanPhoto photo = new PanPhoto();
            photo.setPhotoId(id);
            photo.setFavorite(true);
            map.put(id, photo);
        }
        stored.setPhotoMap(map);
        dao.replacePhotoList(stored);
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_favorite_photos);
        GridView grid = PhotosNearbyTest.waitForGrid(main, R.id.photo_grid_view);
        // Column 1 of the grid's cursor is the photo id, compared as text.
        assertEquals(List.of("3003", "3002", "3001"), TestSupport.column(grid, 1));
        // Signed out, no favourites request reaches the server.
        assertEquals(0, requests("/favorites/"));
    }

    @Test
    public void favouritePhotosSignedInAreLoadedPageByPageAndStored() {
        signedIn(101);
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_favorite_photos);
        // Loading ends after page 3 with 66 photos, and page 4 is never requested.
        TestSupport.waitFor("all pages", () -> requests("photo_page=3") == 1);
        TestSupport.waitFor("the grid", () -> ((GridView) main.findViewById(R.id.photo_grid_view)).getAdapter().getCount() == 66);
        assertEquals(66, dao.getFavoritePhotoCount());
        assertEquals(0, requests("photo_page=4"));
    }

    @Test
    public void favouritePhotosEndingOnAnEmptyPageShowTheLoadedOnes() {
        signedIn(102);   // 32 favourites: page 2 is empty
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_favorite_photos);
        // Taken right after the selection, so it is this load's progress dialog; it must be closed
        // once loading stops on the empty page.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("page 2", () -> requests("photo_page=2") == 1);
        TestSupport.waitFor("the grid", () -> ((GridView) main.findViewById(R.id.photo_grid_view)).getAdapter().getCount() == 32);
        assertFalse(progress.isShowing());

        // A swipe refresh starts again at page 1, which makes its second request.
        TestSupport.swipe(main.findViewById(R.id.swipe_refresh_layout));
        TestSupport.waitFor("the reload from page 1", () -> requests("photo_page=1") == 2);
    }

    @Test
    public void storedFavouritePhotosCloseTheCursorTheyReplaceOnResume() {
        dao.replacePhotoList(DataRulesTest.photos(DataRulesTest.photo(3001, 101, true), DataRulesTest.photo(3002, 101, true)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("the start screen", () -> controller.get().getCurrentFragment() != null);
        AppStartTest.drawerSelect(controller.get(), R.id.nav_favorite_photos);
        GridView grid = PhotosNearbyTest.waitForGrid(controller.get(), R.id.photo_grid_view);
        // The cursor shown before the pause must be closed when resume swaps in a new one, while
        // the grid still shows both photos.
        Cursor shown = ((CursorAdapter) grid.getAdapter()).getCursor();
        controller.pause().resume();
        assertTrue(shown.isClosed());
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void favouriteUsersSignedInWithNoneEndTheLoading() {
        signedIn(103);
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_favorite_users);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The no_fav_users_found toast marks the end of loading.
        TestSupport.waitFor("the answer", () -> main.getString(R.string.no_fav_users_found).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void favouriteUsersSignedInAreLoadedInPagesAndOpenTheirPhotos() {
        signedIn(101);
        for (int id = 102; id <= 116; id++) {   // Picasso's memory cache outlives a test
            // Avatars of users 102 to 116 are evicted, so the avatar request below really reaches
            // the server.
            com.squareup.picasso.Picasso.with(RuntimeEnvironment.getApplication())
                    .invalidate(String.format(com.obsano.data.PanUrlsEnum.USERS_AVATAR.toString(), id));
        }
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_favorite_users);
        // 15 users at a page size of 13 need two pages, hence the request for page 2.
        TestSupport.waitFor("the users", () -> dao.getFavoriteUserCount() == 15
                && ((ListView) main.findViewById(R.id.fragment_user_list_view)).getAdapter().getCount() == 15);
        assertTrue(requests("get_favorite_users?size=13&page=2") > 0);
        ListView list = main.findViewById(R.id.fragment_user_list_view);
        // Binding the first row starts its avatar load.
        list.getAdapter().getView(0, null, list);
        TestSupport.waitFor("an avatar", () -> requests("/avatars/user/") > 0);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowPhotosForPlaceOrUserActivity.class.getName(), intent.getComponent().getClassName());
        // Opening a user also stores that user in the database.
        assertNotNull(dao.getUserById(main.getPanioBean().getSelectedUser().getUserId()));
    }

    @Test
    public void refreshOfStoredFavouriteUsersPagesPastTheStoredOnes() {
        signedIn(101);
        List<PanUser> firstPage = new java.util.ArrayList<>();
        // 13 stored users fill exactly one page of 13, so the refresh has to go on to page 2 to
        // reach 15.
        for (int id = 102; id <= 114; id++) {
            PanUser user = new PanUser(id);
            user.setUserName("user " + id);
            user.setFavorite(true);
            firstPage.add(user);
        }
        dao.replaceUserList(firstPage);
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_favorite_users);
        assertEquals("stored users are shown without loading", 0, requests("get_favorite_users"));

        android.support.v4.widget.SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
        TestSupport.swipe(refresh);
        TestSupport.waitFor("the users of page 2", () -> dao.getFavoriteUserCount() == 15
                && ((ListView) main.findViewById(R.id.fragment_user_list_view)).getAdapter().getCount() == 15);
        // The refresh asks for page 1 only once.
        assertEquals(1, requests("page=1&"));
    }

    private ShowPhotosForPlaceOrUserActivity userPhotos(int userId) {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        PanUser user = new PanUser(userId);
        user.setUserName("user " + userId);
        // Robolectric records started activities without running them, so the intent is replayed
        // into a separately built activity.
        main.startActivity(main.getUtils().getShowPhotosOfUserIntent(main, user));
        return Robolectric.buildActivity(ShowPhotosForPlaceOrUserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void usersPhotosFilterByTagAndFavouriteTheUserLocally() {
        ShowPhotosForPlaceOrUserActivity photos = userPhotos(103);
        GridView grid = PhotosNearbyTest.waitForGrid(photos, R.id.photo_grid_view);
        int all = grid.getAdapter().getCount();
        // The filter action becomes visible only once the user's tags are loaded.
        TestSupport.waitFor("the tags", () -> photos.getMenu() != null && photos.getMenu().findItem(R.id.action_filter_by_tag).isVisible());

        shadowOf(photos).clickMenuItem(R.id.action_filter_by_tag);
        TestSupport.idle();
        PhotoTagsDialogFragment tags = (PhotoTagsDialogFragment) photos.getFragmentManager().findFragmentByTag("dialog");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) tags.getDialog();
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            names.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        assertTrue(names.toString(), names.contains(photos.getString(R.string.most_popular)));
        // Takes "night" if the list offers it, otherwise the first entry.
        int tag = names.indexOf("night") >= 0 ? names.indexOf("night") : 0;
        String chosen = names.get(tag);
        // Clicks through the list view so the dialog's item listener runs.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(tag), tag, tag);
        TestSupport.waitFor("the tagged photos", () -> requests("tag=" + chosen) > 0);
        // The tagged photos must be fewer than the unfiltered grid.
        TestSupport.waitFor("the grid", () -> ((GridView) photos.findViewById(R.id.photo_grid_view)).getAdapter().getCount() < all);

        // Signed out, favouriting the user is local only: a toast, the database flag and no server
        // call.
        shadowOf(photos).clickMenuItem(R.id.action_favorite_user);
        assertEquals(photos.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(dao.getUserById(103).isFavorite());
        assertEquals(0, requests("/do/favorites/user/"));
    }

    @Test
    public void favouriteUserSignedInGoesThroughTheServer() {
        signedIn(101);
        ShowPhotosForPlaceOrUserActivity photos = userPhotos(118);
        PhotosNearbyTest.waitForGrid(photos, R.id.photo_grid_view);
        shadowOf(photos).clickMenuItem(R.id.action_favorite_user);
        // Signed in, the favourite must reach the server before the toast and the database flag
        // are checked.
        TestSupport.waitFor("the server", () -> panoramio.isFavoriteUser(101, 118));
        TestSupport.waitFor("the toast", () -> photos.getString(R.string.added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dao.getUserById(118).isFavorite());
    }

    @Test
    @Config(application = GarmeLinApplication.class)
    public void myPhotosNeedASignIn() {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_my_photos);
        // Signed out, choosing My photos shows a dialog with dialog_update_user_msg.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_update_user_msg), shadowOf(dialog).getMessage().toString());
    }

    @Test
    @Config(application = GarmeLinApplication.class)
    public void myPhotosSignedInAreLoadedAndStored() {
        signedIn(101);
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_my_photos);
        // User 101's 24 photos are stored, from requests that carry set=101.
        TestSupport.waitFor("my photos", () -> dao.getPhotosCursor(101, false).getCount() == 24);
        GridView grid = PhotosNearbyTest.waitForGrid(main, R.id.photo_grid_view);
        assertEquals(24, grid.getAdapter().getCount());
        assertTrue(requests("set=101") > 0);
        TestSupport.waitFor("the tag filter", () -> main.getMenu().findItem(R.id.action_filter_by_tag).isVisible());
    }

    @Test
    @Config(application = GarmeLinApplication.class)
    public void myPhotosAnsweredAfterMovingOnAreStoredOnly() {
        signedIn(101);
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.nav_my_photos, 0);
        main.getFragmentManager().executePendingTransactions();   // My photos asks for them
        drawer.getMenu().performIdentifierAction(R.id.nav_panoramio_places_nearby, 0);
        main.getFragmentManager().executePendingTransactions();   // and the user moves on before the answer
        // The late answer is still stored, while the nearby places card grid is what shows.
        TestSupport.waitFor("my photos", () -> dao.getPhotosCursor(101, false).getCount() == 24);
        PhotosNearbyTest.waitForGrid(main, R.id.card_grid_view);
    }

    /** The WebView's part: a page load with the session cookie. */
    private static void load(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("http://www.panoramio.com"));
        // Any status other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    @Config(application = GarmeLinApplication.class)
    public void signInStoresMyUserAndSignOutClearsIt() throws Exception {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_my_account);
        TestSupport.idle();
        WebView web = main.findViewById(R.id.web_view_fullscreen_content);
        // Signed out, My account opens the sign-in page first.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://accounts.google.com/ServiceLogin"));

        // the WebView's part: the sign-in stand-in opens the session and leads to the user page
        for (String cookie : panoramio.signIn(101).split("; ")) {
            CookieManager.getInstance().setCookie("http://www.panoramio.com", cookie);
        }
        web.loadUrl("http://www.panoramio.com/user/101");
        load("http://www.panoramio.com/user/101");
        // The shadow WebView loads nothing, so onPageFinished is called by hand; finishing on the
        // user page signs the app in as user 101.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.panoramio.com/user/101");
        assertEquals(main.getString(R.string.logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(101, dao.getMyUser().getUserId());
        assertEquals(101, main.getPanioBean().getUser().getUserId());
        // After sign-in the WebView is sent on to the settings page.
        assertEquals("http://www.panoramio.com/settings", shadowOf(web).getLastLoadedUrl());
        assertTrue(main.isLoggedIn());

        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        // Confirms the sign-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("http://www.panoramio.com/signout", shadowOf(web).getLastLoadedUrl());
        assertNull(dao.getMyUser());
        load("http://www.panoramio.com/signout");
        // Cookies are cleared before the signout page finishes; the app then reports signed out
        // and reopens the sign-in page.
        CookieManager.getInstance().removeAllCookies(null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.panoramio.com/signout");
        assertEquals(main.getString(R.string.signed_out), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://accounts.google.com/ServiceLogin"));
        assertFalse(main.isLoggedIn());
    }

    @Test
    @Config(application = GarmeLinApplication.class)
    public void signInFromAUserPageWithAQueryKeepsSettingsLinksInThePage() {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_my_account);
        TestSupport.idle();
        WebView web = main.findViewById(R.id.web_view_fullscreen_content);
        for (String cookie : panoramio.signIn(101).split("; ")) {
            CookieManager.getInstance().setCookie("http://www.panoramio.com", cookie);
        }
        // A query after the user path still counts as the user page for sign-in.
        web.loadUrl("http://www.panoramio.com/user/101?with_photo_id=0");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.panoramio.com/user/101?with_photo_id=0");
        assertEquals(101, dao.getMyUser().getUserId());

        // false means the WebView keeps the settings link itself, so no activity is started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.panoramio.com/settings?tab=2"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
