/*
 * Robolectric tests cover the main screen's nearby photos and places and links opened into the
 * app, with HostGeocoder replacing the platform geocoder and a stub Panoramio server for each
 * test. startMain, waitForGrid and markerTitle are shared with the other test classes. Grid
 * contents are checked against the stub's recorded get_panoramas requests, and taps are followed
 * into the place and user screens, the map dialog and its navigate action. Link tests start the
 * main activity with a VIEW intent and read the area or user it set, or the toast it showed when
 * decoding failed.
 */
package com.obsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obsano.activity.MainActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.panoramio.PanoramioServer;

/** Popular photos nearby, places nearby, links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class PhotosNearbyTest {

    /**
     * Each test method runs on a new instance, so each test gets its own server, which
     * stopPanoramio shuts down afterwards.
     */
    private final PanoramioServer panoramio = TestSupport.startPanoramio();

    public PhotosNearbyTest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopPanoramio() {
        panoramio.stop();
    }

    /**
     * Builds the main activity with the given intent, takes it through its full lifecycle, and
     * waits until it shows a fragment.
     */
    static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor("the start screen", () -> main.getCurrentFragment() != null);
        return main;
    }

    /**
     * Polls until a view with this id exists and its adapter has at least one row. The view is
     * then looked up again, because the lambda's local variable is not returned.
     */
    static GridView waitForGrid(android.app.Activity activity, int id) {
        TestSupport.waitFor("the grid's photos", () -> {
            GridView grid = activity.findViewById(id);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        });
        return activity.findViewById(id);
    }

    /**
     * A recorded request is its method, a space, then the URL. The URL is fetched again from the
     * stub, and the photo ids in its JSON "photos" array are returned as strings in their original
     * order.
     */
    private List<String> photoIdsOf(String request) throws Exception {
        try (InputStream in = new URL(request.substring(request.indexOf(' ') + 1)).openStream()) {
            JSONArray photos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("photos");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < photos.length(); i++) {
                ids.add(String.valueOf(photos.getJSONObject(i).getInt("photo_id")));
            }
            return ids;
        }
    }

    /**
     * Keeps only the get_panoramas requests, in the order the stub recorded them.
     */
    private List<String> panoramaRequests() {
        List<String> found = new ArrayList<>();
        for (String r : panoramio.requests()) {
            if (r.contains("get_panoramas")) {
                found.add(r);
            }
        }
        return found;
    }

    @Test
    public void popularPhotosOfTheAreaFillTheGridAndRefresh() throws Exception {
        MainActivity main = startMain(new Intent());
        GridView grid = waitForGrid(main, R.id.photo_grid_view);
        // The subtitle joins the geocoder's postcode-and-city line with the search radius.
        assertEquals("10117 Berlin [Radius ~ 50 km]", main.getSupportActionBar().getSubtitle().toString());
        assertEquals(main.getString(R.string.popular_photos), main.getSupportActionBar().getTitle());

        String request = panoramaRequests().get(0);
        assertTrue(request.contains("set=public"));
        // The grid's column 1 must list exactly the ids the first public request returned, in the
        // same order.
        assertEquals(photoIdsOf(request), TestSupport.column(grid, 1));
        LatLngBounds bounds = main.getPanioBean().getCurrentLatLngBounds(main);
        for (int i = 0; i < grid.getCount(); i++) {
            // Column 7 holds each photo's latitude, which must lie inside the current area's
            // bounds.
            double lat = Double.parseDouble(TestSupport.column(grid, 7).get(i));
            assertTrue(lat >= bounds.southwest.latitude && lat <= bounds.northeast.latitude);
        }

        // A swipe must send exactly one more panorama request, and the refresh indicator must then
        // stop.
        int before = panoramaRequests().size();
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
        TestSupport.swipe(refresh);
        TestSupport.waitFor("the reload", () -> panoramaRequests().size() == before + 1);
        TestSupport.waitFor("the refresh to end", () -> !refresh.isRefreshing());
    }

    @Test
    public void offlineShowsTheNoInternetView() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen shows no grid. Instead the swipe layout gets a
        // TextView with the no-internet text, and no panorama request is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = startMain(new Intent());
        TestSupport.idle();
        assertEquals(null, main.findViewById(R.id.photo_grid_view));
        ViewGroup content = main.findViewById(R.id.swipe_refresh_layout);
        boolean shown = false;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            shown |= child instanceof TextView && main.getString(R.string.no_internet).equals(((TextView) child).getText().toString());
        }
        assertTrue(shown);
        assertTrue(panoramaRequests().isEmpty());
    }

    @Test
    public void placeCardsOpenThePhotosOfThePlaceWithItsMap() {
        MainActivity main = startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_panoramio_places_nearby);
        GridView cards = waitForGrid(main, R.id.card_grid_view);
        // Column 11 holds the place names. The stub's obsolete place must not be among them.
        List<String> names = TestSupport.column(cards, 11);
        assertTrue(names.contains("Brandenburger Tor"));
        assertTrue(names.contains("Museumsinsel"));
        assertFalse("obsolete places are left out", names.contains("Alter Flughafen Tempelhof"));
        assertTrue(panoramaRequests().get(panoramaRequests().size() - 1).contains("set=places"));

        int position = 0;   // not the last row
        String name = names.get(position);
        View card = cards.getAdapter().getView(position, null, cards);
        // reading the columns leaves the grid's cursor on its last row, as binding the cards does
        double lat = Double.parseDouble(TestSupport.column(cards, 7).get(position));
        double lng = Double.parseDouble(TestSupport.column(cards, 8).get(position));
        cards.performItemClick(card, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Constants.MODE_SHOW_PHOTOS_AT_PLACE, intent.getIntExtra(Constants.EXTRA_SHOW_PHOTOS_MODE, 0));

        ShowPhotosForPlaceOrUserActivity place = Robolectric.buildActivity(ShowPhotosForPlaceOrUserActivity.class, intent).setup().get();
        GridView grid = waitForGrid(place, R.id.photo_grid_view);
        assertEquals(place.getString(R.string.panoramio_place), place.getSupportActionBar().getTitle());
        assertEquals(name, place.getSupportActionBar().getSubtitle());
        for (int i = 0; i < grid.getCount(); i++) {
            // Every photo of the place must lie within 0.02 of the card's latitude and 0.03 of its
            // longitude.
            assertEquals(lat, Double.parseDouble(TestSupport.column(grid, 7).get(i)), 0.02);
            assertEquals(lng, Double.parseDouble(TestSupport.column(grid, 8).get(i)), 0.03);
        }

        shadowOf(place).clickMenuItem(R.id.action_show_map);
        TestSupport.idle();
        DialogFragment map = (DialogFragment) place.getFragmentManager().findFragmentByTag("dialog");
        TestSupport.waitFor("the marker", () -> markerTitle(map) != null);
        assertEquals(name, markerTitle(map));
        ((AlertDialog) map.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The dialog's positive button starts a VIEW intent with a geo URI that carries the
        // place's point twice, for example "geo:52.5,13.4?q=52.5,13.4".
        Intent navigate = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals(Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng), navigate.getData());
    }

    @Test
    @Config(application = com.garmelin.GarmeLinApplication.class)
    public void placeCardOpensItsPhotosAfterMyPhotos() {
        // Signs user 101 in and loads My photos until the tag filter appears, before switching to
        // places nearby; a place card must still open that place's photos.
        TestSupport.signedIn(panoramio, 101);
        MainActivity main = startMain(new Intent());
        AppStartTest.drawerSelect(main, R.id.nav_my_photos);
        waitForGrid(main, R.id.photo_grid_view);
        TestSupport.waitFor("my tags", () -> main.getMenu().findItem(R.id.action_filter_by_tag).isVisible());
        AppStartTest.drawerSelect(main, R.id.nav_panoramio_places_nearby);
        GridView cards = waitForGrid(main, R.id.card_grid_view);
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        ShowPhotosForPlaceOrUserActivity place = Robolectric.buildActivity(ShowPhotosForPlaceOrUserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitForGrid(place, R.id.photo_grid_view);
        assertEquals(TestSupport.column(cards, 11).get(0), place.getSupportActionBar().getSubtitle());
    }

    /**
     * Finds the map in the dialog's window and returns the text of its first child that is longer
     * than one character. Every child is cast to TextView. It returns null when there is no map or
     * no such child.
     */
    static String markerTitle(DialogFragment fragment) {
        MapView map = findMap(fragment.getDialog().getWindow().getDecorView());
        for (int i = 0; map != null && i < map.getChildCount(); i++) {
            CharSequence text = ((TextView) map.getChildAt(i)).getText();
            if (text.length() > 1) {
                return text.toString();
            }
        }
        return null;
    }

    /**
     * A depth-first search that returns the first MapView in child order, or null when there is
     * none.
     */
    static MapView findMap(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView found = findMap(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Starts the main screen with the link and checks the area's centre to within 1e-6, using the
     * link as the failure message.
     */
    private void assertArea(String link, double latitude, double longitude) {
        MainActivity main = startMain(view(link));
        assertEquals(link, latitude, main.getPanioBean().getCurrentLatLng().latitude, 1e-6);
        assertEquals(link, longitude, main.getPanioBean().getCurrentLatLng().longitude, 1e-6);
    }

    @Test
    public void geoAndMapLinksSetTheArea() {
        assertArea("geo:48.2,11.6?z=11", 48.2, 11.6);
        String request = panoramaRequests().get(0);
        // The first four characters, the method and its space, are dropped before the URL is
        // parsed. The request's latitude range must enclose the link's 48.2.
        double miny = Double.parseDouble(Uri.parse(request.substring(4)).getQueryParameter("miny"));
        double maxy = Double.parseDouble(Uri.parse(request.substring(4)).getQueryParameter("maxy"));
        assertTrue(miny < 48.2 && 48.2 < maxy);
        assertArea("geo:0,0?q=48.137,11.575", 48.137, 11.575);
        // "75004+Paris" reaches HostGeocoder, which reads the '+' as a space and matches the Paris
        // row.
        assertArea("geo:0,0?q=75004+Paris", 48.856614, 2.352222);
        assertArea("http://maps.google.com/maps?q=Munich&z=10", 48.137154, 11.576124);
        // A directions link sets the area to its destination, here Paris.
        assertArea("https://maps.google.com/maps?saddr=here&daddr=Paris", 48.856614, 2.352222);
        // A name the geocoder does not know leaves the area unset and shows the general decode
        // toast.
        startMain(view("http://maps.google.com/maps?q=Atlantis"));
        assertEquals("Couldn't decode intent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geoLinkWithAOneWordAddressGoesToTheGeocoder() {
        // A one-word query is sent to the geocoder. Unknown names, with or without a comma, show
        // the geo-specific toast instead.
        assertArea("geo:0,0?q=Munich", 48.137154, 11.576124);
        startMain(view("geo:0,0?q=Atlantis"));
        assertEquals("Couldn't decode geo intent.", ShadowToast.getTextOfLatestToast());
        startMain(view("geo:0,0?q=Atlantis,Ocean"));
        assertEquals("Couldn't decode geo intent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void areaWithAnAddressOfOneLineIsNamedByIt() {
        MainActivity main = startMain(view("geo:48.208493,16.373118"));
        assertEquals("Stephansplatz, 1010 Wien, Austria", main.getPanioBean().getCurrentPlace().getName());
    }

    @Test
    public void panoramioUserLinksOpenTheUsersPhotos() {
        // A user link with a tag selects user 103 and the tag "night" and opens that user's photos
        // in user mode.
        MainActivity main = startMain(view("http://www.panoramio.com/user/103/tags/night"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowPhotosForPlaceOrUserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Constants.MODE_SHOW_PHOTOS_OF_USER, intent.getIntExtra(Constants.EXTRA_SHOW_PHOTOS_MODE, 0));
        assertEquals(103, main.getPanioBean().getSelectedUser().getUserId());
        assertEquals("night", main.getPanioBean().getCurrentTag());

        // Without a tag the user is still selected and a screen is still started.
        MainActivity plain = startMain(view("http://www.panoramio.com/user/104"));
        assertEquals(104, plain.getPanioBean().getSelectedUser().getUserId());
        assertNotNull(shadowOf(plain).getNextStartedActivity());

        // A panoramio link that is not a user link shows the general decode toast.
        startMain(view("http://www.panoramio.com/map"));
        assertEquals("Couldn't decode intent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userFromALinkIsFavouritedUnderTheShownName() {
        MainActivity main = startMain(view("http://www.panoramio.com/user/104"));
        ShowPhotosForPlaceOrUserActivity photos = Robolectric.buildActivity(ShowPhotosForPlaceOrUserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitForGrid(photos, R.id.photo_grid_view);
        // Favouriting a user reached through a link stores that user under the name shown as the
        // subtitle.
        shadowOf(photos).clickMenuItem(R.id.action_favorite_user);
        assertEquals(photos.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        com.obsano.data.PanUser stored = new com.obsano.data.PanioDAO(photos).getUserById(104);
        assertTrue(stored.isFavorite());
        assertEquals(photos.getSupportActionBar().getSubtitle(), stored.getUserName());
    }
}
