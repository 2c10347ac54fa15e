/*
 * Drives the app's launch path under Robolectric. The splash screen must show one of four images,
 * start MainActivity and finish once paused, and MainActivity then builds its drawer, toolbar
 * colour and settings entries differently for the default application and for GarmeLinApplication.
 * Each test gets its own PanoramioServer from the field initialiser, because JUnit makes a new
 * instance per test, and stops it afterwards. Other tests check that the start screen picked in
 * SettingsActivity is used by the next MainActivity, that destroying MainActivity prunes the
 * store, and that recreation keeps the action bar text and loaded photos.
 */
package com.obsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmelin.GarmeLinApplication;
import com.obsano.activity.MainActivity;
import com.obsano.activity.SettingsActivity;
import com.obsano.activity.SplashActivity;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoList;
import com.obsano.data.PanUser;
import com.obsano.data.PanioDAO;
import com.obsano.fragment.SettingsFragment;
import com.obsano.fragment.UserListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.LinkedHashMap;

import stub.panoramio.PanoramioServer;

/** Splash, settings, free and pro builds, cleanup on exit, recreation. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final PanoramioServer panoramio = TestSupport.startPanoramio();

    /**
     * Runs after every test, even a failing one, so no server outlives the test that started it.
     */
    @After
    public void stopPanoramio() {
        panoramio.stop();
    }

    private ActivityController<SplashActivity> startSplash() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Robolectric records which resource a drawable was inflated from, so the check can tell
        // which of the four splash images was picked.
        int image = shadowOf(((ImageView) splash.get().findViewById(R.id.panio_splash_image)).getDrawable()).getCreatedFromResId();
        assertTrue(Arrays.asList(R.drawable.splash1, R.drawable.splash2, R.drawable.splash3, R.drawable.splash4).contains(image));
        // peekNextStartedActivity leaves the intent queued, so the next line can still consume it
        // with getNextStartedActivity.
        TestSupport.waitFor("MainActivity", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing is what makes the splash finish; the assertion after it fails if the splash
        // stays open behind MainActivity.
        splash.pause();
        assertTrue(splash.get().isFinishing());
        return splash;
    }

    @Test
    public void splashOpensMainActivityAndFinishesOnPause() {
        TextView text = startSplash().get().findViewById(R.id.panio_splash_text);
        assertEquals("Panio", text.getText().toString());
    }

    @Test
    @Config(application = GarmeLinApplication.class)
    public void proSplashShowsProTitleOnProColour() {
        TextView text = startSplash().get().findViewById(R.id.panio_splash_text);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.panio_pro_title), text.getText().toString());
        // In the pro build the splash text's background must be exactly this colour, so the
        // background has to be a ColorDrawable, or the cast fails.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.garmeLinColorPrimaryDarkTransparent),
                ((ColorDrawable) text.getBackground()).getColor());
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity loads its first screen asynchronously, so the returned activity is only
        // usable once a current fragment exists.
        TestSupport.waitFor("the start screen", () -> main.getCurrentFragment() != null);
        return main;
    }

    @Test
    public void freeBuildOffersNoProScreens() {
        MainActivity main = startMain();
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        // The free drawer has five items and neither of the two pro entries.
        assertEquals(5, drawer.getMenu().size());
        assertNull(drawer.getMenu().findItem(R.id.nav_my_photos));
        assertNull(drawer.getMenu().findItem(R.id.nav_my_account));
        assertEquals(main.getColor(R.color.panioColorPrimary),
                ((ColorDrawable) ((Toolbar) main.findViewById(R.id.toolbar)).getBackground()).getColor());
        // -1 marks that the My Photos entry has no place in the free drawer.
        assertEquals(-1, main.navPosMyPhotos);
    }

    @Test
    @Config(application = GarmeLinApplication.class)
    public void proBuildOffersMyPhotosAndAccountInProColours() {
        MainActivity main = startMain();
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        // The pro drawer has two more items, with My Photos third and My Account sixth.
        assertEquals(7, drawer.getMenu().size());
        assertEquals(R.id.nav_my_photos, drawer.getMenu().getItem(2).getItemId());
        assertEquals(R.id.nav_my_account, drawer.getMenu().getItem(5).getItemId());
        assertEquals(main.getColor(R.color.garmeLinColorPrimary),
                ((ColorDrawable) ((Toolbar) main.findViewById(R.id.toolbar)).getBackground()).getColor());
        // The stored position, 2, must match the menu index of nav_my_photos checked above.
        assertEquals(2, main.navPosMyPhotos);
    }

    @Test
    public void chosenStartScreenOpensAtNextStart() {
        MainActivity main = startMain();
        // Choosing Settings only queues an intent in Robolectric, so the settings screen is built
        // by hand from that intent.
        drawerSelect(main, R.id.nav_settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        ListPreference startScreen = (ListPreference) fragment.findPreference("panio_start_screen");
        // The free build lists four start screens.
        assertEquals(4, startScreen.getEntries().length);
        startScreen.setValue("3");

        // A fresh MainActivity, built after the value was set, opens on the favourite users list,
        // so value "3" stands for that screen in the free build.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the start screen", () -> next.getCurrentFragment() != null);
        assertTrue(next.getCurrentFragment() instanceof UserListFragment);
        assertEquals(next.getString(R.string.favorite_users), next.getSupportActionBar().getTitle());
    }

    @Test
    @Config(application = GarmeLinApplication.class)
    public void proSettingsListTheProScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        ListPreference startScreen = (ListPreference) fragment.findPreference("panio_start_screen");
        // In the pro build My Photos is inserted as the third start-screen entry, which pushes the
        // list to at least five values, the fifth being "4".
        assertEquals(settings.getString(R.string.my_photos), startScreen.getEntries()[2]);
        assertEquals("4", startScreen.getEntryValues()[4].toString());
    }

    static void drawerSelect(MainActivity main, int itemId) {
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        // Fires the item as if tapped; the idle call lets the work this posts run before the
        // caller checks the result.
        drawer.getMenu().performIdentifierAction(itemId, 0);
        TestSupport.idle();
    }

    /**
     * Sets only id, owner and favourite flag, which are all the exit cleanup looks at.
     */
    private static PanPhoto photo(int id, int userId, boolean favorite) {
        PanPhoto photo = new PanPhoto();
        photo.setPhotoId(id);
        photo.setUserId(userId);
        photo.setFavorite(favorite);
        return photo;
    }

    @Test
    public void exitRemovesWhatIsNeitherFavouriteNorMine() {
        // Three users and three photos: 101 is mine, 102 a favourite, 103 neither; photo 1 is
        // mine, 2 is a favourite of user 103, and 3 is neither.
        PanioDAO dao = new PanioDAO(RuntimeEnvironment.getApplication());
        PanUser me = new PanUser(101);
        me.setUserName("me");
        me.setMyUser(true);
        dao.insertUser(me);
        PanUser favourite = new PanUser(102);
        favourite.setUserName("fav");
        favourite.setFavorite(true);
        dao.insertUser(favourite);
        PanUser other = new PanUser(103);
        other.setUserName("other");
        dao.insertUser(other);
        PanPhotoList list = new PanPhotoList();
        LinkedHashMap<Integer, PanPhoto> map = new LinkedHashMap<>();
        map.put(1, photo(1, 101, false));
        map.put(2, photo(2, 103, true));
        map.put(3, photo(3, 103, false));
        list.setPhotoMap(map);
        dao.replacePhotoList(list);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("the start screen", () -> controller.get().getCurrentFragment() != null);
        // The stored user flagged as mine becomes the session's user.
        assertEquals(101, controller.get().getPanioBean().getUser().getUserId());
        // Runs the full exit path; the cleanup must have happened by the end of destroy.
        controller.pause().stop().destroy();

        assertNotNull(dao.getUserById(101));
        assertNotNull(dao.getUserById(102));
        // Only user 103 and photo 3, being neither favourite nor mine, are gone.
        assertNull(dao.getUserById(103));
        assertNotNull(dao.getPhotoByPhotoId(1));
        assertNotNull(dao.getPhotoByPhotoId(2));
        assertNull(dao.getPhotoByPhotoId(3));
    }

    @Test
    public void recreationKeepsTitleSubtitleBeanAndGrid() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreation is only compared once the grid shows photos, so there is loaded state to
        // keep.
        TestSupport.waitFor("the photos", () -> {
            GridView grid = controller.get().findViewById(R.id.photo_grid_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        });
        MainActivity before = controller.get();
        CharSequence title = before.getSupportActionBar().getTitle();
        CharSequence subtitle = before.getSupportActionBar().getSubtitle();
        int photos = before.getPanioBean().getPhotosAtPlaceList().size();

        controller.recreate();
        TestSupport.idle();
        MainActivity after = controller.get();
        // recreate must yield a new activity instance, otherwise the checks below would pass
        // trivially.
        assertFalse(before == after);
        assertEquals(title, after.getSupportActionBar().getTitle());
        // Compared as strings because the subtitle may come back as a different CharSequence type
        // with the same text.
        assertEquals(subtitle.toString(), after.getSupportActionBar().getSubtitle().toString());
        assertEquals(photos, after.getPanioBean().getPhotosAtPlaceList().size());
        // The grid is rebuilt asynchronously, so it is polled until it shows the same photo count
        // as before.
        TestSupport.waitFor("the grid again", () -> {
            GridView grid = after.findViewById(R.id.photo_grid_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == photos;
        });
    }
}
