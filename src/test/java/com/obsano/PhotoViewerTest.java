/*
 * Robolectric tests drive the app's photo viewer against a stub Panoramio server that is started
 * for each test instance and stopped after each test. Most tests open the popular-photos grid
 * through the PhotosNearbyTest helpers and tap a cell. They build the viewer from the intent the
 * tap started, then check the pager position, the action-bar text, the menu actions and what
 * reached the server or the local store. One test calls the viewer's static list chooser directly
 * with a bean and DAO it fills itself. Another feeds synthetic touch events to the zoom controller
 * and checks its scale and pan limits.
 */
package com.obsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;

import com.obsano.activity.MainActivity;
import com.obsano.activity.ShowPhotoViewPagerActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoList;
import com.obsano.data.PanPhotoUrls;
import com.obsano.data.PanUser;
import com.obsano.data.PanioBean;
import com.obsano.data.PanioDAO;
import com.obsano.util.Constants;
import com.obsano.util.zoomable.DefaultControllerZoomable;
import com.obsano.util.zoomable.DraweeViewZoomable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;

import stub.panoramio.PanoramioServer;

/** Photo viewer, slideshow, the viewer's list choice and the zoom rules. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own server,
     * which stopPanoramio shuts down afterwards.
     */
    private final PanoramioServer panoramio = TestSupport.startPanoramio();

    /**
     * The permission is granted in the constructor, so it is already in place before any test
     * builds an activity.
     */
    public PhotoViewerTest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopPanoramio() {
        panoramio.stop();
    }

    /**
     * Reads the last intent the source activity started and asserts that it targets the viewer. It
     * then runs the viewer through its full lifecycle with that intent. If nothing was started,
     * the intent is null and the test fails at getComponent.
     */
    private static ShowPhotoViewPagerActivity openViewer(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ShowPhotoViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ShowPhotoViewPagerActivity.class, intent).setup().get();
    }

    /**
     * Builds the cell's view fresh from the adapter and clicks it, passing the position as both
     * the position and the id.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /**
     * Starts the main screen with an empty intent and returns only once its photo grid has at
     * least one row.
     */
    private static MainActivity popularPhotos() {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        PhotosNearbyTest.waitForGrid(main, R.id.photo_grid_view);
        return main;
    }

    @Test
    public void tappedPhotoOpensTheViewerWithItsDetailsAndActions() {
        MainActivity main = popularPhotos();
        // Position 2 is tapped so that the pager's starting page can be told apart from the
        // default of 0.
        tap(main.findViewById(R.id.photo_grid_view), 2);
        ShowPhotoViewPagerActivity viewer = openViewer(main);
        PanPhoto photo = main.getPanioBean().getPhotosAtPlaceList().toArrayList().get(2);
        ViewPager pager = viewer.findViewById(R.id.photo_view_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(photo.getTitle(), viewer.getSupportActionBar().getTitle());

        // The page's image view is looked up by an id equal to the tapped position.
        DraweeViewZoomable image = viewer.findViewById(2);
        String controller = image.getController().toString();
        // The controller's string form must name both the medium-size URL and the full-screen URL
        // chosen for this screen's density and the photo's orientation.
        assertTrue(controller, controller.contains(photo.getPhotoUrls().getUrl(PanPhotoUrls.PanPhotoTypeEnum.MEDIUM_LAND)));
        assertTrue(controller, controller.contains(photo.getPhotoUrls().getUrl(
                viewer.getUtils().getFullScreenPhotoTypeByDPI(viewer, photo.getOrientation()))));

        // The view is reported to the server off the main thread, so the test polls the stub's
        // count instead of asserting at once.
        TestSupport.waitFor("the view count", () -> panoramio.viewCount(photo.getPhotoId()) > 0);
        TestSupport.waitFor("the owner", () -> viewer.getMenu().findItem(R.id.action_show_owner).isEnabled());
        assertEquals(photo.getOwnerName(), viewer.getSupportActionBar().getSubtitle());

        // Paging to position 3 must change the title and report a view for the new photo as well.
        pager.setCurrentItem(3);
        TestSupport.idle();
        PanPhoto next = main.getPanioBean().getPhotosAtPlaceList().toArrayList().get(3);
        assertEquals(next.getTitle(), viewer.getSupportActionBar().getTitle());
        TestSupport.waitFor("the next view count", () -> panoramio.viewCount(next.getPhotoId()) > 0);

        assertTrue(viewer.getMenu().findItem(R.id.action_show_map).isEnabled());
        shadowOf(viewer).clickMenuItem(R.id.action_show_map);
        TestSupport.idle();
        // The map opens as a dialog fragment tagged "dialog". Its marker title can be read only
        // once the map has been filled, hence the wait.
        DialogFragment map = (DialogFragment) viewer.getFragmentManager().findFragmentByTag("dialog");
        TestSupport.waitFor("the marker", () -> PhotosNearbyTest.markerTitle(map) != null);
        assertEquals(next.getTitle(), PhotosNearbyTest.markerTitle(map));

        // The owner action becomes enabled once the owner has loaded. Clicking it selects that
        // user in the bean and starts the user's photos screen in user mode.
        TestSupport.waitFor("the owner", () -> viewer.getMenu().findItem(R.id.action_show_owner).isEnabled());
        shadowOf(viewer).clickMenuItem(R.id.action_show_owner);
        Intent owner = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ShowPhotosForPlaceOrUserActivity.class.getName(), owner.getComponent().getClassName());
        assertEquals(Constants.MODE_SHOW_PHOTOS_OF_USER, owner.getIntExtra(Constants.EXTRA_SHOW_PHOTOS_MODE, 0));
        assertEquals(next.getUserId(), viewer.getPanioBean().getSelectedUser().getUserId());
    }

    @Test
    public void loadedOwnerKeepsTheStoredFavouriteAndMyUserFlags() {
        MainActivity main = popularPhotos();
        // Stores the photo's owner before the viewer opens, with an empty name and both the
        // favourite and my-user flags set.
        PanUser owner = new PanUser(main.getPanioBean().getPhotosAtPlaceList().toArrayList().get(0).getUserId());
        owner.setUserName("");
        owner.setFavorite(true);
        owner.setMyUser(true);
        new PanioDAO(main).insertUser(owner);
        tap(main.findViewById(R.id.photo_grid_view), 0);
        ShowPhotoViewPagerActivity viewer = openViewer(main);
        TestSupport.waitFor("the owner", () -> viewer.getMenu().findItem(R.id.action_show_owner).isEnabled());
        // After the viewer loads the owner, the same row must still be found as my user and as a
        // favourite. Its name must now match the subtitle the viewer shows.
        PanUser stored = new PanioDAO(viewer).getMyUser();
        assertEquals(owner.getUserId(), stored.getUserId());
        assertTrue(stored.isFavorite());
        assertEquals(viewer.getSupportActionBar().getSubtitle(), stored.getUserName());
    }

    @Test
    public void likeAndFavouriteSignedInReachTheServerAndTheStore() {
        // Signs user 101 in on the stub, so the viewer shows the signed-in actions.
        TestSupport.signedIn(panoramio, 101);
        MainActivity main = popularPhotos();
        int position = 0;
        // Skips photos that user 101 has already liked or favourited, so each click below is a
        // real change on the server.
        while (panoramio.isLiked(101, main.getPanioBean().getPhotosAtPlaceList().toArrayList().get(position).getPhotoId())
                || panoramio.isFavoritePhoto(101, main.getPanioBean().getPhotosAtPlaceList().toArrayList().get(position).getPhotoId())) {
            position++;
        }
        tap(main.findViewById(R.id.photo_grid_view), position);
        ShowPhotoViewPagerActivity viewer = openViewer(main);
        // The photo is taken from the viewer's own list at the tapped position, the same list its
        // menu actions work on.
        PanPhoto photo = viewer.getPhoto(position);
        assertTrue(viewer.getMenu().findItem(R.id.action_like).isVisible());

        shadowOf(viewer).clickMenuItem(R.id.action_like);
        TestSupport.waitFor("the like", () -> panoramio.isLiked(101, photo.getPhotoId()));
        TestSupport.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(viewer.getString(R.string.liked), ShadowToast.getTextOfLatestToast());
        // The local row appears only after the server call returns, so the test polls the DAO
        // before reading the flag.
        TestSupport.waitFor("the stored like", () -> new PanioDAO(viewer).getPhotoByPhotoId(photo.getPhotoId()) != null);
        assertTrue(new PanioDAO(viewer).getPhotoByPhotoId(photo.getPhotoId()).isLiked());

        shadowOf(viewer).clickMenuItem(R.id.action_favorite);
        TestSupport.waitFor("the favourite", () -> panoramio.isFavoritePhoto(101, photo.getPhotoId()));
        // The test waits for this particular toast, because the earlier "liked" toast stays the
        // latest one until the favourite call ends.
        TestSupport.waitFor("the favourite toast", () -> viewer.getString(R.string.added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new PanioDAO(viewer).getPhotoByPhotoId(photo.getPhotoId()).isFavorite());
    }

    @Test
    public void favouriteSignedOutIsStoredLocally() {
        MainActivity main = popularPhotos();
        tap(main.findViewById(R.id.photo_grid_view), 1);
        ShowPhotoViewPagerActivity viewer = openViewer(main);
        // When signed out, the like action is hidden. Favouriting then stays local and
        // synchronous: the toast and the stored row are checked without waiting.
        assertFalse(viewer.getMenu().findItem(R.id.action_like).isVisible());
        shadowOf(viewer).clickMenuItem(R.id.action_favorite);
        assertEquals(viewer.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(new PanioDAO(viewer).getPhotoByPhotoId(viewer.getPhoto(1).getPhotoId()).isFavorite());
        // A count of 1 shows that only this photo became a favourite.
        assertEquals(1, new PanioDAO(viewer).getFavoritePhotoCount());
    }

    @Test
    public void ownerActionReturnsToTheUsersPhotosItWasOpenedFrom() {
        MainActivity main = PhotosNearbyTest.startMain(new Intent());
        PanUser user = new PanUser(103);
        // Opens user 103's photos through the same intent helper the app uses, then builds that
        // screen from the started intent.
        main.startActivity(main.getUtils().getShowPhotosOfUserIntent(main, user));
        ShowPhotosForPlaceOrUserActivity photos = Robolectric.buildActivity(ShowPhotosForPlaceOrUserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = PhotosNearbyTest.waitForGrid(photos, R.id.photo_grid_view);
        tap(grid, 0);
        ShowPhotoViewPagerActivity viewer = openViewer(photos);
        // A viewer opened from a user's list shows that list, not the popular photos.
        assertEquals(photos.getPanioBean().getSelectedUserPhotoList().toArrayList().get(0).getPhotoId(),
                viewer.getPhoto(0).getPhotoId());
        shadowOf(viewer).clickMenuItem(R.id.action_show_owner);
        // Coming from that user's photos, the owner action finishes the viewer to go back rather
        // than opening another screen.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void slideshowStartsAtTheFirstPhotoAndMovesOn() {
        MainActivity main = popularPhotos();
        TestSupport.waitFor("the slideshow action", () -> main.getMenu().findItem(R.id.action_start_slideshow).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_start_slideshow);
        ShowPhotoViewPagerActivity viewer = openViewer(main);
        ViewPager pager = viewer.findViewById(R.id.photo_view_pager);
        assertEquals(0, pager.getCurrentItem());
        // Advancing the main looper's clock moves the slideshow on. The first page turn comes
        // within five seconds of the start, the next within four more.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, pager.getCurrentItem());
    }

    /**
     * Builds a list of photos with the given ids, all owned by user 7. The LinkedHashMap keeps
     * them in argument order; a repeated id would collapse into one entry.
     */
    private static PanPhotoList list(int... ids) {
        LinkedHashMap<Integer, PanPhoto> map = new LinkedHashMap<>();
        for (int id : ids) {
            PanPhoto photo = new PanPhoto();
            photo.setPhotoId(id);
            photo.setUserId(7);
            map.put(id, photo);
        }
        PanPhotoList list = new PanPhotoList();
        list.setPhotoMap(map);
        return list;
    }

    @Test
    public void viewerListFollowsTheModeAndTagFilter() {
        PanioDAO dao = new PanioDAO(RuntimeEnvironment.getApplication());
        // Puts two lists into the store: 11 and 12 plain, and 21 and 22 flagged as favourites.
        dao.replacePhotoList(list(11, 12));
        PanPhotoList favourites = list(21, 22);
        favourites.getPhotoMap().values().forEach(p -> p.setFavorite(true));
        dao.replacePhotoList(favourites);
        PanioBean bean = new PanioBean();
        // The bean's user 7 owns every photo made by list(), so the lists count as that user's
        // own.
        bean.setUser(new PanUser(7));
        bean.setPhotosAtPlaceList(list(1, 2));
        bean.setSelectedUserPhotoList(list(3));
        bean.setMyPhotoList(list(4));
        bean.setFavoritePhotoList(list(5));

        // With the flag true, each mode reads its list from the bean: mode 4 gives the place
        // photos (first id 1), 3 the selected user's (3), 1 my photos (4) and 2 the favourites
        // (5).
        assertEquals(1, ShowPhotoViewPagerActivity.getPhotoList(bean, dao, 4, true).get(0).getPhotoId());
        assertEquals(3, ShowPhotoViewPagerActivity.getPhotoList(bean, dao, 3, true).get(0).getPhotoId());
        assertEquals(4, ShowPhotoViewPagerActivity.getPhotoList(bean, dao, 1, true).get(0).getPhotoId());
        assertEquals(5, ShowPhotoViewPagerActivity.getPhotoList(bean, dao, 2, true).get(0).getPhotoId());
        // With the flag false, modes 1 and 2 read from the store instead. Mode 1 starts with 12,
        // and mode 2 gives exactly the two favourite-flagged rows, 22 first.
        assertEquals(12, ShowPhotoViewPagerActivity.getPhotoList(bean, dao, 1, false).get(0).getPhotoId());
        assertEquals(22, ShowPhotoViewPagerActivity.getPhotoList(bean, dao, 2, false).get(0).getPhotoId());
        assertEquals(2, ShowPhotoViewPagerActivity.getPhotoList(bean, dao, 2, false).size());
    }

    /**
     * Treats xy as x,y pairs and makes one pointer per pair, with ids 0 upwards; an odd trailing
     * value is dropped by the integer division. Down time and event time are both the current
     * uptime.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Maps the image's rectangle in view coordinates through the controller's current transform,
     * giving where the image now appears. Each call returns a new RectF.
     */
    private static RectF imageOnScreen(DefaultControllerZoomable zoom) {
        RectF image = new RectF(0, 150, 400, 450);
        zoom.getTransform().mapRect(image);
        return image;
    }

    @Test
    public void zoomStaysWithinItsScaleAndPanLimits() {
        DefaultControllerZoomable zoom = new DefaultControllerZoomable();
        Matrix[] heard = new Matrix[1];
        zoom.setListener(transform -> heard[0] = transform);
        // A 400x600 view holds a 400x300 image that is vertically centred at 150..450, so at 1x
        // the image exactly fills the width.
        zoom.setViewBounds(new RectF(0, 0, 400, 600));
        zoom.setImageBounds(new RectF(0, 150, 400, 450));
        // A second finger going down carries pointer index 1 packed into the action value.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        // pinch out to twice the distance: 2x around the pinch centre
        zoom.onTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 300));
        // The two fingers start 100 apart. The move spreads them to 200 apart around the same
        // centre x of 200, which asks for a scale of 2.
        zoom.onTouchEvent(event(pointerDown, 150, 300, 250, 300));
        zoom.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 300, 300, 300));
        assertEquals(2f, zoom.getScaleFactor(), 1e-4);
        assertNotNull(heard[0]);
        RectF image = imageOnScreen(zoom);
        // At 2x the 400-wide image is 400 * 2 = 800 wide, wider than the view, so the pan limits
        // must leave no gap at either side.
        assertEquals(800f, image.width(), 1e-3);
        assertTrue("no gap left or right", image.left <= 0 && image.right >= 400);

        // far beyond the maximum
        zoom.onTouchEvent(event(MotionEvent.ACTION_MOVE, -2000, 300, 2200, 300));
        // A span of 4200 against the starting 100 would ask for 42x, so the scale is capped at
        // MAX_SCALE.
        assertEquals(DefaultControllerZoomable.MAX_SCALE, zoom.getScaleFactor(), 1e-4);

        // a drag to the far right stops at the image's left edge
        zoom.onTouchEvent(event(MotionEvent.ACTION_UP, 150, 300));
        zoom.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
        zoom.onTouchEvent(event(MotionEvent.ACTION_MOVE, 5000, 300));
        assertEquals(0f, imageOnScreen(zoom).left, 1e-3);
        // the image (900 high at 3x) covers the view's height, so no gap above either
        zoom.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 5000));
        // The drag of nearly 4700 down is clamped in the same way, with the top at 0.
        assertEquals(0f, imageOnScreen(zoom).top, 1e-3);

        // pinching in below 1x comes back to the whole, centred image
        zoom.onTouchEvent(event(MotionEvent.ACTION_UP, 100, 5000));
        // The fingers start 400 apart and close to 20. At the current 3x this would ask for 3 * 20
        // / 400 = 0.15x, so the scale returns to 1 and the transform to identity.
        zoom.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 300));
        zoom.onTouchEvent(event(pointerDown, 0, 300, 400, 300));
        zoom.onTouchEvent(event(MotionEvent.ACTION_MOVE, 190, 300, 210, 300));
        assertEquals(1f, zoom.getScaleFactor(), 1e-4);
        assertEquals(new RectF(0, 150, 400, 450), imageOnScreen(zoom));
        assertTrue(zoom.isIdentity());
    }
}
