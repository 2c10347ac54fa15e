package com.obsano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;



import com.garmelin.GarmeLinApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.panoramio.PanoramioServer;

/**
 * Starts the app under Robolectric, its host here (not a test: the test command leaves it out).
 * It launches the manifest's launcher activity with the Panoramio stand-in running, follows it to
 * the start screen, lets the main looper run until its photos have loaded and prints what the
 * screen shows; addresses come from the tests' host geocoder. mvn -B -ntp test -Dtest=AppLauncher#free (or #pro)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class AppLauncher {

    @Test
    public void free() throws Exception {
        run();
    }

    @Test
    @Config(application = GarmeLinApplication.class, shadows = HostGeocoder.class)
    public void pro() throws Exception {
        run();
    }

    private void run() throws Exception {
        PanoramioServer panoramio = TestSupport.startPanoramio();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        TestSupport.waitFor("the splash to open the start screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        AppCompatActivity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(AppCompatActivity.class), next).setup().get();
        TestSupport.waitFor("the start screen's photos", () -> {
            GridView grid = main.findViewById(R.id.photo_grid_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        });
        GridView grid = main.findViewById(R.id.photo_grid_view);
        System.out.println("== " + app.getClass().getSimpleName() + " started ==");
        System.out.println("title:    " + main.getSupportActionBar().getTitle());
        System.out.println("subtitle: " + main.getSupportActionBar().getSubtitle());
        System.out.println("photos in the grid: " + grid.getAdapter().getCount());
        System.out.println("first titles: " + TestSupport.column(grid, 2).subList(0, Math.min(5, grid.getAdapter().getCount())));
        panoramio.stop();
    }
}
