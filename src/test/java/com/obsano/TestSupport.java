package com.obsano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.AdapterView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.panoramio.PanoramioServer;

/** Shared test helpers: the main looper is run (with real time for the app's worker threads) until a condition holds. */
public final class TestSupport {

    private TestSupport() {
    }

    public static PanoramioServer startPanoramio() {
        try {
            return PanoramioServer.startAsProxy();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session as the sign-in page leaves it: the cookie in the WebView's store and my user stored. */
    public static void signedIn(PanoramioServer panoramio, int userId) {
        for (String cookie : panoramio.signIn(userId).split("; ")) {
            android.webkit.CookieManager.getInstance().setCookie("http://www.panoramio.com", cookie);
        }
        com.obsano.data.PanUser me = new com.obsano.data.PanUser(userId);
        me.setUserName("");
        me.setMyUser(true);
        new com.obsano.data.PanioDAO(org.robolectric.RuntimeEnvironment.getApplication()).insertUser(me);
    }

    /** A pull on the swipe-refresh layout: its listener hears it. */
    public static void swipe(android.support.v4.widget.SwipeRefreshLayout layout) {
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** The photo titles (or, with column 11, place names) an adapter over photo rows shows. */
    public static List<String> column(AdapterView<?> view, int column) {
        List<String> values = new ArrayList<>();
        if (view != null && view.getAdapter() != null) {
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                values.add(((Cursor) view.getAdapter().getItem(i)).getString(column));
            }
        }
        return values;
    }
}
