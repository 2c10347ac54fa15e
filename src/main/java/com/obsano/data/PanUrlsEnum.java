/*
 * Holds each Panoramio web address as an enum constant whose toString returns the address. Callers
 * fill any %s placeholders with String.format, with arguments in the order the placeholders
 * appear. PanPhotoUrls builds image URLs from the two photo base addresses and the avatar
 * template.
 */
package com.obsano.data;

import java.io.Serializable;

/**
 * An Enum containing all the URLs used within Panio. The %s is used as a replacement placeholder,
 * use the toString method to get the URL.
 */
public enum PanUrlsEnum implements Serializable {

    /**
     * Declared first because later constants concatenate its URL while the enum initializes.
     */
    PANORAMIO("http://www.panoramio.com"),
    SETTINGS(PANORAMIO.toString() + "/settings"),

    /**
     * Two placeholders, owner then photo: formatting with 12 and 34 gives
     * .../get_comments?owner_id=12&photo_id=34.
     */
    PANORAMIO_COMMENTS(PANORAMIO.toString() + "/data/get_comments?owner_id=%s&photo_id=%s"),
    PANORAMIO_USER(PANORAMIO.toString() + "/user/"),
    /**
     * The percent signs here are URL escapes, not placeholders.
     */
    SIGN_IN("https://accounts.google.com/ServiceLogin?service=panoramio&continue=http%3A%2F%2Fwww.panoramio.com%2Fdo%2Fga_signin&hl="),
    SIGN_OUT("http://www.panoramio.com/signout"),

    PANORAMIO_M_PHOTO(PANORAMIO.toString() + "/m/photo/"),
    PANORAMIO_PHOTO(PANORAMIO.toString() + "/photo/"),
    STATIC_PANORAMIO_PHOTOS("http://static.panoramio.com/photos/"),
    M2_PANORAMIO_PHOTOS("http://mw2.google.com/mw-panoramio/photos/"),

    WAPI_GET_PHOTOS_BY_USER(PANORAMIO.toString() + "/wapi/data/get_photos?v=1&key=dummykey&user=%s&offset=%s&length=%s"),
    WAPI_GET_PHOTOS_BY_USER_AND_TAG(PANORAMIO.toString() + "/wapi/data/get_photos?v=1&key=dummykey&user=%s&tag=%s&offset=%s&length=%s"),
    WAPI_GET_PHOTOS_BY_TAG(PANORAMIO.toString() + "/wapi/data/get_photos?v=1&key=dummykey&tag=%s&offset=%s&length=%s"),

    FAVORITE_PHOTOS(PANORAMIO.toString() + "/favorites/%s?photo_page=%s"),
    FAVORITE_USERS(PANORAMIO.toString() + "/user/%s/get_favorite_users?size=%s&page=%s&type=favs"),

    USERS_AVATAR("http://static.panoramio.com/avatars/user/%s.jpg?v=000000"),
    PHOTO_COUNTER_SNIPPET(PANORAMIO.toString() + "/photo_counter_snippet?photographer_id=%s&photo_id=%s&visitor_id=359489&page=photo"),

    ALL_PHOTOS_OF_USER_SORTED_BY_POPULARITY(PANORAMIO.toString() + "/map/get_panoramas.php?order=popularity&set=%s&from=0&to=%s&minx=-180&miny=-90&maxx=180&maxy=90&mapfilter=false"),

    /**
     * Eight placeholders, filled in this order: set, from, to, minx, miny, maxx, maxy, mapfilter.
     */
    PHOTOS_NEARBY_POPULAR(PANORAMIO.toString() + "/map/get_panoramas.php?order=popularity&set=%s&from=%s&to=%s&minx=%s&miny=%s&maxx=%s&maxy=%s&size=medium&mapfilter=%s"),
    ;

    private String url = null;

    PanUrlsEnum(String url) {
        this.url = url;
    }

    /**
     * String.valueOf turns a null url into the text "null" rather than throwing.
     */
    @Override
    public String toString() { return String.valueOf(url); }


}
