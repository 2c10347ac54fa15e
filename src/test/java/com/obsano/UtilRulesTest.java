/*
 * Robolectric tests for the app's helper classes. They cover PanioUtils' geometry, login and
 * photo-size rules, IntentDataResolver's parsing of map, geo and site URIs, and the JSON, page and
 * user-action code run against a local server. Each test instance starts its own server, and the
 * @After method stops it. The network tests sign user 101 in to get a session cookie. They then
 * compare what the parser reads with the server's own state queries, such as isFavoritePhoto,
 * isLiked and isFavoriteUser.
 */
package com.obsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoUrls.PanPhotoTypeEnum;
import com.obsano.data.PanTagList;
import com.obsano.data.PanUser;
import com.obsano.util.IntentDataResolver;
import com.obsano.util.PanioParser;
import com.obsano.util.PanioUtils;
import com.obsano.util.PanoramioUserAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import stub.panoramio.PanoramioServer;

/** PanioUtils' rules, IntentDataResolver, and PanioParser, convertJSONObject and PanoramioUserAction on the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * The application context supplies resources and display metrics. typeAt changes the density
     * on these metrics and restores it afterwards.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final PanioUtils utils = new PanioUtils();
    /**
     * A new server for each test instance, stopped by stopPanoramio.
     */
    private final PanoramioServer panoramio = TestSupport.startPanoramio();

    @After
    public void stopPanoramio() {
        panoramio.stop();
    }

    @Test
    public void boundsAndRadiusRoundTripAndRadiusText() {
        LatLng centre = new LatLng(52.5, 13.4);
        // Round trip: bounds built for a 12345 m radius must give that radius back within 60 m and
        // keep the centre within 1e-3 degrees.
        LatLngBounds bounds = utils.calculateLatLngBounds(centre, 12345);
        assertEquals(12345, utils.calculateRadius(bounds), 60);
        assertEquals(centre.latitude, bounds.getCenter().latitude, 1e-3);
        // The text shows whole kilometres. 12345 m shows as 12 km, and 900 m shows as 0 km rather
        // than 1, so the value is cut down, not rounded.
        assertEquals("Radius ~ 12 km", utils.getRadiusString(context, bounds));
        assertEquals("Radius ~ 0 km", utils.getRadiusString(context, utils.calculateLatLngBounds(centre, 900)));
    }

    @Test
    public void signedInNeedsBothSessionCookies() {
        // Null, empty and PSID alone all count as logged out. The passing case carries both PSID
        // and PSTAT.
        assertFalse(utils.isLoggedIn(null));
        assertFalse(utils.isLoggedIn(""));
        assertFalse(utils.isLoggedIn("PSID=abc"));
        assertTrue(utils.isLoggedIn("PSID=abc; PSTAT=1"));
    }

    /**
     * The display metrics object is shared, so the finally block puts the old density back even if
     * the call throws. Without it, later tests would see the changed value.
     */
    private PanPhotoTypeEnum typeAt(int densityDpi, String orientation) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int before = metrics.densityDpi;
        metrics.densityDpi = densityDpi;
        try {
            return utils.getFullScreenPhotoTypeByDPI(context, orientation);
        } finally {
            metrics.densityDpi = before;
        }
    }

    @Test
    public void fullScreenPhotoTypeFollowsDensityAndOrientation() {
        // Density picks the size: low gives small, medium gives medium, xxhigh gives large and
        // xxxhigh gives very large. Orientation picks the LAND or PORT variant.
        assertEquals(PanPhotoTypeEnum.SMALL_LAND, typeAt(DisplayMetrics.DENSITY_LOW, "landscape"));
        assertEquals(PanPhotoTypeEnum.MEDIUM_PORT, typeAt(DisplayMetrics.DENSITY_MEDIUM, "portrait"));
        assertEquals(PanPhotoTypeEnum.LARGE_LAND, typeAt(DisplayMetrics.DENSITY_XXHIGH, "landscape"));
        assertEquals(PanPhotoTypeEnum.VERY_LARGE_PORT, typeAt(DisplayMetrics.DENSITY_XXXHIGH, "portrait"));
        assertEquals("http://mw2.google.com/mw-panoramio/photos/medium/5.jpg",
                new com.obsano.data.PanPhotoUrls(5).getUrl(PanPhotoTypeEnum.MEDIUM_PORT));
        PanPhoto photo = new PanPhoto();
        // A new photo has no coordinates. Once both latitude and longitude are set,
        // hasLocationDetails turns true.
        assertFalse(utils.hasLocationDetails(photo));
        photo.setLatitude("1");
        photo.setLongitude("2");
        assertTrue(utils.hasLocationDetails(photo));
    }

    @Test
    public void intentDataIsParsed() {
        // q is used when present. With only saddr and daddr, the destination daddr is returned,
        // and ll alone gives null.
        assertEquals("Berlin", IntentDataResolver.getMapsQueryParameterFromData(Uri.parse("http://maps.google.com/maps?q=Berlin&z=9")));
        assertEquals("Paris", IntentDataResolver.getMapsQueryParameterFromData(Uri.parse("http://maps.google.com/maps?saddr=A&daddr=Paris")));
        assertNull(IntentDataResolver.getMapsQueryParameterFromData(Uri.parse("http://maps.google.com/maps?ll=1,2")));
        // The values after the user and tags segments are read by key. A key that is absent from
        // the path, PHOTO here, gives null.
        Uri user = Uri.parse("http://www.panoramio.com/user/123/tags/night");
        assertEquals("123", IntentDataResolver.extractPanoramioParameterFromData(user, IntentDataResolver.USER));
        assertEquals("night", IntentDataResolver.extractPanoramioParameterFromData(user, IntentDataResolver.TAGS));
        assertNull(IntentDataResolver.extractPanoramioParameterFromData(user, IntentDataResolver.PHOTO));
        IntentDataResolver resolver = new IntentDataResolver();
        // The point comes from the geo path, or from q when the path is 0,0. A q address the
        // geocoder can't resolve makes the call return null.
        assertEquals(new LatLng(52.5, 13.4), resolver.getGeoQueryParameterFromData(context, utils, Uri.parse("geo:52.5,13.4?z=11")));
        assertEquals(new LatLng(48.1, 11.5), resolver.getGeoQueryParameterFromData(context, utils, Uri.parse("geo:0,0?q=48.1,11.5")));
        assertNull("an address the geocoder can't resolve",
                resolver.getGeoQueryParameterFromData(context, utils, Uri.parse("geo:0,0?q=Nowhere+Street")));
    }

    /**
     * Reads a whole HTTP response as UTF-8 and parses it as JSON. The try-with-resources closes
     * the stream.
     */
    private static JSONObject json(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void panoramaJsonKeepsPlacesThatAreNotObsoleteAndWapiIsReversed() throws Exception {
        JSONObject places = json("http://www.panoramio.com/map/get_panoramas.php?order=popularity&set=places&from=0&to=100"
                + "&minx=13&miny=52.3&maxx=13.8&maxy=52.7&size=medium&mapfilter=true");
        // With both flags false, the places answer loses exactly one entry, the named place that
        // is absent below, so the map's size is the array's length minus one.
        LinkedHashMap<Integer, PanPhoto> map = utils.convertJSONObject(places, false, false);
        List<String> names = new ArrayList<>();
        map.values().forEach(p -> names.add(p.getPlaceName()));
        assertTrue(names.contains("Brandenburger Tor"));
        assertFalse(names.contains("Alter Flughafen Tempelhof"));
        assertEquals(places.getJSONArray("photos").length() - 1, map.size());

        JSONObject wapi = json("http://www.panoramio.com/wapi/data/get_photos?v=1&key=dummykey&user=101&offset=0&length=100");
        int count = wapi.getJSONArray("photos").length();
        // With both flags true, the answer is read in wapi form and reversed, so key 0 holds the
        // last photo. Its latitude is kept as the string form of position.lat.
        LinkedHashMap<Integer, PanPhoto> reversed = utils.convertJSONObject(wapi, true, true);
        JSONObject last = wapi.getJSONArray("photos").getJSONObject(count - 1);
        assertEquals(last.getInt("photoId"), reversed.get(0).getPhotoId());
        assertEquals(String.valueOf(last.getJSONObject("position").getDouble("lat")), reversed.get(0).getLatitude());
        JSONObject first = wapi.getJSONArray("photos").getJSONObject(0);
        // Orientation is landscape when width is at least height, so a square photo counts as
        // landscape.
        assertEquals(first.getInt("width") >= first.getInt("height") ? "landscape" : "portrait",
                utils.convertJSONObject(wapi, true, false).get(0).getOrientation());
        // A wapi photo with only an id makes the whole conversion return null rather than a
        // partial map.
        assertNull(utils.convertJSONObject(new JSONObject("{\"photos\":[{\"photoId\":1}]}"), true, false));
    }

    @Test
    public void pagesAreParsed() {
        PanioParser parser = new PanioParser();
        // The cookie is passed explicitly only to the detail and token calls below. The favourites
        // and users pages are fetched by URL alone.
        String cookie = panoramio.signIn(101);
        List<PanPhoto> favourites = parser.parseFavoritePhotosPage("http://www.panoramio.com/favorites/101?photo_page=1").toArrayList();
        assertEquals(32, favourites.size());
        assertTrue(favourites.get(0).isFavorite());
        assertTrue(panoramio.isFavoritePhoto(101, favourites.get(0).getPhotoId()));
        // size=13 in the URL sets how many users the page lists, which the count below checks.
        List<PanUser> users = parser.parseFavoriteUsersPage("http://www.panoramio.com/user/101/get_favorite_users?size=13&page=1&type=favs");
        assertEquals(13, users.size());
        assertEquals("Jonas Keller", users.get(0).getUserName());

        int photoId = favourites.get(0).getPhotoId();
        PanUser owner = parser.parseMobilePhotoDetailsPageForDesktopUserAgentToUser("http://www.panoramio.com/m/photo/" + photoId);
        assertNotNull(owner);
        assertTrue(owner.getUserName().length() > 0);

        // The detail page, read with user 101's cookie, must match the server's favourite and like
        // state for that photo.
        PanPhoto details = parser.parsePhotoDetailsPageToPhoto("http://www.panoramio.com/photo/" + photoId, photoId, cookie);
        assertTrue(details.isFavorite());
        assertEquals(panoramio.isLiked(101, photoId), details.isLiked());
        assertTrue(details.getLatitude().length() > 0);
        // Steps up from 3001 to the first id that user 101 has not marked as a favourite, so the
        // negative check holds whatever the server's data set is.
        int other = 3001;
        while (panoramio.isFavoritePhoto(101, other)) {
            other++;
        }
        assertFalse(parser.parsePhotoDetailsPageToPhoto("http://www.panoramio.com/photo/" + other, other, cookie).isFavorite());

        assertNotNull(parser.parseToken("http://www.panoramio.com/photo/" + photoId, cookie));
        // A token comes back only with a valid session. The PSID=none cookie gives null.
        assertNull(parser.parseToken("http://www.panoramio.com/photo/" + photoId, "PSID=none"));
        assertNotNull(parser.parseUserToken("http://www.panoramio.com/user/102", cookie));

        // The given defaults come before the page's own tags. The page's "Tags" heading is not
        // kept as a tag.
        HashMap<String, String> defaults = new HashMap<>();
        defaults.put("popular", "Most popular");
        PanTagList tags = parser.parseUserPageToTagList("http://www.panoramio.com/user/101", defaults);
        assertFalse(tags.getTagMap().containsKey("Tags"));
        String[] names = tags.getTagsAsArray();
        assertEquals("the defaults come first", "Most popular", names[0]);
        assertTrue(names.length > 2);
    }

    @Test
    public void userActionsNeedTheSessionsToken() {
        String cookie = panoramio.signIn(101);
        PanioParser parser = new PanioParser();
        PanPhoto photo = new PanPhoto();
        photo.setPhotoId(3090);
        String token = parser.parseToken("http://www.panoramio.com/photo/3090", cookie);
        PanoramioUserAction action = new PanoramioUserAction();
        // A forged token is refused and leaves the photo unliked. The token parsed from the photo
        // page with the same cookie succeeds.
        assertFalse(action.processPhotoAction(photo, cookie, "bestof", true, "forged"));
        assertFalse(panoramio.isLiked(101, 3090));
        assertTrue(action.processPhotoAction(photo, cookie, "bestof", true, token));
        assertTrue(panoramio.isLiked(101, 3090));

        PanUser user = new PanUser(120);
        String userToken = parser.parseUserToken("http://www.panoramio.com/user/120", cookie);
        // A user action needs a valid session cookie as well as the user token. With true it adds
        // user 120 as a favourite, and with false it removes it.
        assertFalse(action.processUserAction(user, "PSID=none", true, userToken));
        assertTrue(action.processUserAction(user, cookie, true, userToken));
        assertTrue(panoramio.isFavoriteUser(101, 120));
        assertTrue(action.processUserAction(user, cookie, false, userToken));
        assertFalse(panoramio.isFavoriteUser(101, 120));
    }
}
