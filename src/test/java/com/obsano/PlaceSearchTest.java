/*
 * Robolectric tests that drive MainActivity through its place search dialog, the location
 * permission and the place picker. They check where the maps, the current area, the saved
 * preferences and the photo requests end up. Each test gets its own photo server, which the @After
 * method stops. The helpers idle the main looper through TestSupport.waitFor until a fragment, a
 * map or a new request appears. Request counts are taken before an action and compared after it,
 * so each check proves that the action itself caused a new panorama query.
 */
package com.obsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obsano.activity.MainActivity;
import com.obsano.data.PanPlace;
import com.obsano.util.PanioUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import stub.panoramio.PanoramioServer;

/** Place search, location, the place picker's result and MainActivity's area rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class PlaceSearchTest {

    /**
     * JUnit makes a new instance for each test, so every test starts its own server and
     * stopPanoramio shuts it down afterwards.
     */
    private final PanoramioServer panoramio = TestSupport.startPanoramio();

    @After
    public void stopPanoramio() {
        panoramio.stop();
    }

    /**
     * Grants fine location to the Robolectric application. Tests call it before starting the
     * activity when they need the first-start place search or a last known fix to count.
     */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static DialogFragment placeSearch(Activity activity) {
        // The dialog can appear only after queued main-looper work runs, so this waits for the tag
        // first and then looks the fragment up again to return it.
        TestSupport.waitFor("the place search", () -> activity.getFragmentManager().findFragmentByTag("placeSearchPicker") != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("placeSearchPicker");
    }

    private static GoogleMap mapOf(DialogFragment dialog) {
        // getMapAsync hands the map to a callback, so an AtomicReference captures it and waitFor
        // idles the looper until the callback has run.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        PhotosNearbyTest.findMap(dialog.getDialog().getWindow().getDecorView()).getMapAsync(map::set);
        TestSupport.waitFor("the map", () -> map.get() != null);
        return map.get();
    }

    private int panoramaRequests() {
        // Counts the recorded requests that contain get_panoramas. Setup may already have made
        // some, so callers compare a count taken before an action with one taken after it.
        return (int) panoramio.requests().stream().filter(r -> r.contains("get_panoramas")).count();
    }

    /**
     * This is the full round trip. Choosing the Munich prediction moves the dialog map there at
     * zoom 9, and confirming makes the visible region the current area. That fetches its photos
     * and updates the subtitle, the header map and the saved latitude. A later start restores the
     * area without opening the search.
     */
    @Test
    public void placeSearchMovesTheMapAndMakesTheVisibleAreaTheNewPlace() {
        grantLocation();
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        DialogFragment dialog = placeSearch(main);   // first start at the Berlin default
        TextView radius = dialog.getDialog().findViewById(R.id.radius);
        // The radius label must have text before typing starts, because the assertion below
        // compares it with a value recomputed from the map.
        TestSupport.waitFor("the radius", () -> radius.getText().length() > 0);

        AutoCompleteTextView search = dialog.getDialog().findViewById(R.id.autocomplete_places);
        search.setText("muni");
        // The predictions adapter fills only after the typed text is processed, so the test waits
        // for a non-empty adapter before reading item 0.
        TestSupport.waitFor("the predictions", () -> search.getAdapter().getCount() > 0);
        assertEquals("Munich", search.getAdapter().getItem(0).toString());
        // Calls the listener directly with position 0, as a tap on the first prediction would. The
        // views passed are null, so this relies on the listener reading only the position.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        GoogleMap map = mapOf(dialog);
        // The camera moves asynchronously. The 1e-6 tolerance checks that it landed on the
        // geocoded point and not merely near it.
        TestSupport.waitFor("the map to move", () -> Math.abs(map.getCameraPosition().target.latitude - 48.135125) < 1e-6);
        assertEquals(9f, map.getCameraPosition().zoom, 0f);
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        // The label is recomputed from the visible bounds with the same PanioUtils call, so the
        // text and the region must match exactly.
        assertEquals(new PanioUtils().getRadiusString(main, visible), radius.getText().toString());

        int requests = panoramaRequests();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click handling and the dialog dismissal run before the current area is read.
        TestSupport.idle();
        assertEquals(visible.getCenter().latitude, main.getPanioBean().getCurrentLatLngBounds(main).getCenter().latitude, 1e-6);
        TestSupport.waitFor("the photos of the new place", () -> panoramaRequests() > requests);
        // Only the prefix is checked: the place name with its postcode and an opening bracket.
        // Whatever follows the bracket may vary.
        assertTrue(main.getSupportActionBar().getSubtitle().toString().startsWith("80331 Munich ["));
        assertEquals(48.135125, main.getHeaderGoogleMap().getCameraPosition().target.latitude, 0.01);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The latitude is saved as a string, hence the parse. If nothing were saved, the default
        // "0" would fail this assertion.
        assertEquals(48.135125, Double.parseDouble(prefs.getString("panio_current_latitude", "0")), 0.01);

        // next start: the saved area comes back and no place search opens
        main.getPanioApp().setPanioBean(null);
        // The app's bean was cleared on the line above, so this start must rebuild the area from
        // the saved preferences.
        MainActivity next = PhotosNearbyTest.startMain(new Intent());
        assertEquals(48.135125, next.getPanioBean().getCurrentLatLng().latitude, 0.01);
        assertNull(next.getFragmentManager().findFragmentByTag("placeSearchPicker"));
    }

    /**
     * A click on the header map opens the place search at the header map's zoom. The zoom is read
     * back from the state the dialog saves under the key "zoom".
     */
    @Test
    public void headerMapClickOpensThePlaceSearchAtItsZoom() {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        TestSupport.waitFor("the header map", () -> main.getHeaderGoogleMap() != null);
        // No permission is granted here, so the search is not open at start and the fragment found
        // below comes from the click.
        assertNull(main.getFragmentManager().findFragmentByTag("placeSearchPicker"));
        main.findViewById(R.id.header_google_map_view).performClick();
        DialogFragment dialog = placeSearch(main);
        Bundle state = new Bundle();
        dialog.onSaveInstanceState(state);
        assertEquals(main.getHeaderGoogleMap().getCameraPosition().zoom, state.getFloat("zoom"), 0f);
    }

    /**
     * Without the permission, the activity asks for it with request code 3 and registers no
     * location listener. Once the grant is delivered, the place search opens. After a restart,
     * listeners exist while the activity is resumed, and pausing removes them all.
     */
    @Test
    public void grantedPermissionStartsThePlaceSearchAndLocationUpdatesFollowTheScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.waitFor("the start screen", () -> main.getCurrentFragment() != null);
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());

        grantLocation();
        // Granting the permission in the shadow does not notify the activity, so the result is
        // delivered by hand with the same code 3.
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        placeSearch(main);

        // A full pause, stop, start and resume cycle makes the activity register for updates now
        // that the permission is held. The pause below must then leave no listener.
        controller.pause().stop().start().resume();
        TestSupport.idle();
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
        controller.pause();
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void connectionBeforeTheHeaderMapMovesItOnceItLoads() {
        // Calls onConnected right after create, before the header map is delivered. Once the map
        // arrives, it must still be centred on the current area.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().onConnected(null);   // Play services may connect before the header map is delivered
        // These calls finish the lifecycle that setup() would otherwise run in one step.
        controller.start().postCreate(null).resume().visible();
        MainActivity main = controller.get();
        TestSupport.waitFor("the header map", () -> main.getHeaderGoogleMap() != null);
        TestSupport.idle();
        assertEquals(main.getPanioBean().getCurrentLatLngBounds(main).getCenter().latitude,
                main.getHeaderGoogleMap().getCameraPosition().target.latitude, 0.01);
    }

    /**
     * A place picker result carrying place_id 5 must become the current place. The area is centred
     * on its latitude, its photos are requested, and the name is stored with its postcode.
     */
    @Test
    public void pickedPlaceShowsThePhotosOfItsArea() {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        int requests = panoramaRequests();
        main.startPlacePicker(null, false);
        // The shadow records the intent launched for a result, so the test can answer it with
        // receiveResult as the picker would.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // Copying the request intent keeps its extras in the answer, and place_id is added on top.
        Intent picked = new Intent(picker).putExtra("place_id", "5");   // Munich
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        TestSupport.waitFor("the photos of the picked place", () -> panoramaRequests() > requests);
        assertEquals(48.135125, main.getPanioBean().getCurrentLatLngBounds(main).getCenter().latitude, 1e-6);
        assertEquals("80331 Munich", main.getPanioBean().getCurrentPlace().getName());
    }

    @Test
    public void placePickerAreaComesFromTheFixThePlaceOrTheCurrentArea() {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        // The fix is set before the permission is granted, so the next call must ignore it and
        // fall back to the current area.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        main.startPlacePicker(null, false);
        // The array holds the southwest latitude and longitude followed by the northeast ones, as
        // the LatLngBounds built below shows. So the centre latitude is the mean of entries 0 and
        // 2.
        double[] bounds = shadowOf(main).getNextStartedActivityForResult().intent.getDoubleArrayExtra("latlng_bounds");
        assertEquals("no fix without the permission", main.getPanioBean().getCurrentLatLngBounds(main).getCenter().latitude,
                (bounds[0] + bounds[2]) / 2, 1e-9);

        grantLocation();
        main.startPlacePicker(null, false);
        bounds = shadowOf(main).getNextStartedActivityForResult().intent.getDoubleArrayExtra("latlng_bounds");
        // With the permission held, the same fix now centres the bounds.
        assertEquals(48.8566, (bounds[0] + bounds[2]) / 2, 0.01);

        // A given place outranks the fix, which is still set at this point.
        main.startPlacePicker(new PanPlace("Munich", 48.137, 11.575), false);
        bounds = shadowOf(main).getNextStartedActivityForResult().intent.getDoubleArrayExtra("latlng_bounds");
        assertEquals(48.137, (bounds[0] + bounds[2]) / 2, 0.01);
        // Around a given place the area has a radius of about 50000 m. The allowed error is 250 m.
        assertEquals(50000, new PanioUtils().calculateRadius(new LatLngBounds(new LatLng(bounds[0], bounds[1]),
                new LatLng(bounds[2], bounds[3]))), 250);

        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // The fix is cleared. With the flag true, the intent gets no bounds; with false, the
        // current area fills the gap.
        main.startPlacePicker(null, true);
        assertNull(shadowOf(main).getNextStartedActivityForResult().intent.getDoubleArrayExtra("latlng_bounds"));
        main.startPlacePicker(null, false);
        bounds = shadowOf(main).getNextStartedActivityForResult().intent.getDoubleArrayExtra("latlng_bounds");
        assertEquals(main.getPanioBean().getCurrentLatLngBounds(main).getCenter().latitude, (bounds[0] + bounds[2]) / 2, 1e-9);
    }

    @Test
    public void theBerlinDefaultIsNeverSaved() {
        grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        placeSearch(controller.get());
        controller.saveInstanceState(new Bundle());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(controller.get()).contains("panio_current_latitude"));
        assertNotNull(controller.get().getPanioBean().getCurrentPlace());
    }
}
