/*
 * Fetches web pages with Jsoup under a desktop user agent and turns their HTML into the app's
 * photo, user, tag and token objects, and reads a JSON array of places from a stream. Each public
 * page method builds its own request, selects elements with the CSS selectors held in the KEY_
 * constants, and fills a new model object through private helpers such as parsePhotoId, parseUser
 * and getOrientation. Pages that need a session get their cookies from makeCookieMap, which splits
 * a raw cookie header. The page methods log an IOException and return what they had built, often
 * null. The class keeps no instance state, so its methods can be called in any order.
 */
package com.obsano.util;

import android.annotation.SuppressLint;
import android.util.JsonReader;
import android.util.Log;

import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoList;
import com.obsano.data.PanPhotoUrls;
import com.obsano.data.PanPlace;
import com.obsano.data.PanPlacesList;
import com.obsano.data.PanTagList;
import com.obsano.data.PanUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Silences the Android lint hint to use SparseArray instead of the Integer-keyed maps built here,
 * such as the photo map keyed by photo id.
 */
@SuppressLint("UseSparseArrays") 
public class PanioParser {

	public static final String TAG = PanioParser.class.getSimpleName();
	
	private static final String KEY_QUESTION_MARK = "?";
	private static final String KEY_FAVORITES = "/favorites/";
	private static final String KEY_USER = "/user/";
	private static final String KEY_PHOTO = "/photo/";
	private static final String KEY_PHOTO_SETTINGS = "/photo_settings/";
	private static final String KEY_XSRF_TOKEN = "#xsrf_token";
	private static final String KEY_EQUAL_SIGN = "=";
	private static final String KEY_UL_ID_INTERIM_TAGS = "ul#interim-tags";
	private static final String KEY_DIV_CLASS_THUMB_BOX = "div.thumb_box";
	private static final String KEY_LI = "li";
	private static final String KEY_SPAN_CLASS_COLLAPSE_MENU_PROFILE_USERNAME = "span.collapse-menu-profile-username";
	private static final String KEY_A = "a";
	private static final String KEY_DIV = "div";
	private static final String KEY_IMG = "img";
	private static final String KEY_TITLE = "title";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_WIDTH = "width";
	private static final String KEY_A_CLASS_NAVBAR_PROFILE_LINK = "a.navbar-profile-link";
	private static final String KEY_HREF = "href";
	private static final String KEY_ABBR_CLASS_LATITUDE = "abbr.latitude";
	private static final String KEY_ABBR_CLASS_LONGITUDE = "abbr.longitude";
	private static final String KEY_SPAN_CLASS_FAVORITE_ICON = "span.icon_sprite icon_favorite_selected";
	private static final String KEY_A_CONTAINS_TAGS = "a:contains(tags)";
	private static final String KEY_HREF_PHOTO = "[href*=/photo/]";
	private static final String KEY_HREF_USER = "[href*=/user/]";
	private static final String KEY_PHOTO_ID = "photo_id";
	private static final String KEY_VALUE = "value";
	private static final String KEY_HREF_PHOTO_SETTINGS = "[href*=/photo_settings/]";

	public PanioParser() {		
	}
	
	/**
	 * Returns null if the fetch fails. Each thumb_box div gives one photo marked as favorite, and
	 * the map keeps page order; a repeated photo id replaces the earlier photo but keeps its first
	 * position.
	 */
	public PanPhotoList parseFavoritePhotosPage(String jsoupUrl) {
		PanPhotoList panPhotoList = null;
		try {
			Document doc = Jsoup.connect(jsoupUrl)
					.userAgent(Constants.DESKTOP_USER_AGENT)
					.get();
			

			Elements photoElements = doc.select(KEY_DIV_CLASS_THUMB_BOX);
			panPhotoList = new PanPhotoList();
			LinkedHashMap<Integer, PanPhoto> photoMap = new LinkedHashMap<Integer, PanPhoto>();
			PanPhoto photo;
			for (Element divElem : photoElements) {
				if (divElem.tagName().equals(KEY_DIV)) {
					photo = new PanPhoto();
					parsePhotoId(divElem, photo);
					parsePhotoTitleAndOrientation(divElem, photo);
					// Runs after parsePhotoId because the URL set is built from the id just
					// parsed.
					photo.setPhotoUrls(new PanPhotoUrls(photo.getPhotoId()));
					photo.setFavorite(true);
					// Falls back to landscape when no orientation was set for the photo.
					if (photo.getOrientation() == null) {
						photo.setOrientation(Constants.LANDSCAPE);
					}
					photoMap.put(photo.getPhotoId(), photo);
				}
			}
			panPhotoList.setPhotoMap(photoMap);
		} catch (IOException e) {
			Log.e(TAG, "IOException during parseFavoritePhotosPage");
		}
		return panPhotoList;
	}

	/**
	 * Returns null if the fetch fails. Only list items whose first link points at a "/user/" path
	 * become users, all marked as favorites; other items are skipped.
	 */
	public List<PanUser> parseFavoriteUsersPage(String jsoupUrl) {
		List<PanUser> userList = null;
		try {
			Document doc = Jsoup.connect(jsoupUrl)
					.userAgent(Constants.DESKTOP_USER_AGENT)
					.get();
			
			Elements listElements = doc.select(KEY_LI);
			userList = new ArrayList<PanUser>();
			PanUser user;
			for (Element li : listElements) {
				Elements aElements = li.select(KEY_A);
				if (aElements != null && !aElements.isEmpty()) {
					Element aElem = aElements.get(0);
					if (aElem != null) {
						if (aElem.attr(KEY_HREF).contains(KEY_USER)) {
							user = new PanUser();
							parseUser(aElem, user);
							user.setFavorite(true);
							userList.add(user);
						}
					}
					
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException during parseFavoriteUsersPage");
		}
		return userList;
	}
	
	/**
	 * Takes the uploader from the first link whose href contains "/user/". A user is built only
	 * when the page also has a "/photo/" link, so the result is null otherwise.
	 */
	public PanUser parseMobilePhotoDetailsPageForDesktopUserAgentToUser(String jsoupUrl) {
		PanUser user = null;
		try {
			Document doc = Jsoup.connect(jsoupUrl)
					.userAgent(Constants.DESKTOP_USER_AGENT)
					.get();
			
			Elements aUserElements = doc.select(KEY_HREF_USER);
			if (aUserElements != null && !aUserElements.isEmpty()){
				Element aElem = aUserElements.get(0);
				// The id is everything after the "/user/" prefix length to the end of the href, so
				// "/user/123" gives "123". Integer.valueOf needs that rest to be digits only.
				String userId = aElem.attr(KEY_HREF).substring(KEY_USER.length(), aElem.attr(KEY_HREF).length());
				String userName = aElem.text().trim();
				// Drops the last space-separated word of the link text, so "abc def xyz" becomes
				// "abc def". Text with no space gives lastIndexOf -1, and substring then throws.
				userName = userName.substring(0, userName.lastIndexOf(" "));
				
				Elements aPhotoElements = doc.select(KEY_HREF_PHOTO);
				if (aPhotoElements != null && !aPhotoElements.isEmpty()) {
					user = new PanUser();
					user.setUserName(userName);
					user.setUserId(Integer.valueOf(userId));
					user.setFavorite(false);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException during parseMobilePhotoDetailsPageToUser");
		}
		return user;
	}

	/**
	 * Cuts the href after the length of "/photo/", so "/photo/4567" gives 4567; the href must
	 * start with that prefix and the div must hold at least one such link.
	 */
	private void parsePhotoId(Element divElem, PanPhoto photo) {
		Elements aElements = divElem.select(KEY_HREF_PHOTO);
		if (aElements != null) {
			Element aElement = aElements.get(0);
			String photoId = aElement.attr(KEY_HREF).substring(KEY_PHOTO.length(), aElement.attr(KEY_HREF).length());
			photo.setPhotoId(Integer.parseInt(photoId));
		}
	}
	
	/**
	 * Needs at least one img in the div; its title, width and height attributes feed the photo.
	 */
	private void parsePhotoTitleAndOrientation(Element divElem, PanPhoto photo) {
		Elements imgElements = divElem.select(KEY_IMG);
		if (imgElements != null) {
			Element imgElement = imgElements.get(0);
			String title = imgElement.attr(KEY_TITLE);
			String width = imgElement.attr(KEY_WIDTH);
			String height = imgElement.attr(KEY_HEIGHT);
			photo.setTitle(title);
			photo.setOrientation(getOrientation(width, height));
		}
	}
	
	/**
	 * Width equal to height counts as landscape, so 300x300 is landscape and 200x300 is portrait.
	 * Both attributes must be integer text, or Integer.valueOf throws NumberFormatException.
	 */
	private static String getOrientation(String width, String height) {
		int widthInt = Integer.valueOf(width);
		int heightInt = Integer.valueOf(height);
		if (widthInt >= heightInt) {
			return Constants.LANDSCAPE;
		}
		return Constants.PORTRAIT;
	}

	// user id is taken from the href between "/user/" and "?"
	private void parseUser(Element aElem, PanUser user) {
		Elements aUserElements = aElem.select(KEY_HREF_USER);
		if (aUserElements != null) {
			// "/user/42?x=1" gives "42". An href without "?" makes indexOf return -1 and substring
			// throws.
			String userId = aElem.attr(KEY_HREF).substring(KEY_USER.length(), aElem.attr(KEY_HREF).indexOf(KEY_QUESTION_MARK));
			// Re-parses the link text as HTML and takes its text, which flattens any entities or
			// markup left in it.
			String userName = Jsoup.parse(aElem.text()).text().trim();
			user.setUserId(Integer.parseInt(userId));
			user.setUserName(userName);
		}
	}
	
	/**
	 * Sends the session cookies so the liked and favorite flags reflect the signed-in user. The id
	 * is taken from the caller, not from the page. Latitude and longitude come from the title
	 * attribute of the first matching abbr and stay null when it is missing.
	 */
	public PanPhoto parsePhotoDetailsPageToPhoto(String jsoupUrl, int photoId, String cookie) {
		PanPhoto photo = null;
		String latitude = null;
		String longitude = null;
		boolean isLiked;
		boolean isFavorite;
		
		try {
			Document doc = Jsoup.connect(jsoupUrl)
					.userAgent(Constants.DESKTOP_USER_AGENT)
					.cookies(makeCookieMap(cookie))
					.get();
			
			photo = new PanPhoto();
			Elements abbrElements = doc.select(KEY_ABBR_CLASS_LONGITUDE);
			if (abbrElements != null && !abbrElements.isEmpty()) {
				longitude = abbrElements.get(0).attr(KEY_TITLE);
			}
			abbrElements = doc.select(KEY_ABBR_CLASS_LATITUDE);
			if (abbrElements != null && !abbrElements.isEmpty()) {
				latitude = abbrElements.get(0).attr(KEY_TITLE);
			}
			// Searches the whole serialized document for the exact script call that shows the
			// unlike control.
			isLiked = doc.toString().contains("$(\"#unlikeit\").show();");
			isFavorite = !doc.select(KEY_SPAN_CLASS_FAVORITE_ICON).isEmpty();
			
			photo.setPhotoId(photoId);
			photo.setLatitude(latitude);
			photo.setLongitude(longitude);
			photo.setLiked(isLiked);
			photo.setFavorite(isFavorite);
		} catch (IOException e) {
			Log.e(TAG, "IOException during parsePhotoDetailsPageToPhoto");
		}
		return photo;
	}
	
	/**
	 * Returns the value attribute of the first element with id xsrf_token, or null when none
	 * exists or the fetch fails.
	 */
	public String parseToken(String jsoupUrl, String cookie) {
		String xsrfToken = null;
		try {
			Document doc = Jsoup.connect(jsoupUrl)
					.userAgent(Constants.DESKTOP_USER_AGENT)
					.cookies(makeCookieMap(cookie))
					.get();
			
			Elements inputElements = doc.select(KEY_XSRF_TOKEN);
			if (inputElements != null && !inputElements.isEmpty()) {
				xsrfToken = inputElements.get(0).attr(KEY_VALUE);
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException during parseToken");
		}
		return xsrfToken;
	}
	
	public String parseUserToken(String jsoupUrl, String cookie) {
		String xsrfToken = null;
		try {
			Document doc = Jsoup.connect(jsoupUrl)
					.userAgent(Constants.DESKTOP_USER_AGENT)
					.cookies(makeCookieMap(cookie))
					.get();
			
            Elements scriptElements = doc.select("script");
            search: for (Element script:scriptElements) {
                // (?is) makes the match case-insensitive and lets the dot cross newlines; the lazy
                // group stops at the first closing quote.
                Pattern pattern = Pattern.compile("(?is)xsrfToken = '(.+?)'");
                Matcher matcher = pattern.matcher(script.html());
                while(matcher.find()) {
                    xsrfToken =  matcher.group(1);
                    // The labeled break leaves both loops on the first match, so the earliest
                    // script holding the assignment wins.
                    break search;
                }
             }
		} catch (IOException e) {
			Log.e(TAG, "IOException during parseUserToken");
		}
		return xsrfToken;
	}
	
	private Map<String, String> makeCookieMap(String cookie) {
		// Turns a header like "a=1; b=2==" into {a=1, b=2==}: a value keeps its own "=". Every
		// ";"-separated segment must contain "=", or index 1 is out of bounds.
		String[] cookieValues = cookie.split(";");
		Map<String, String> cookieMap = new HashMap<String, String>(cookieValues.length);
		String[] cookieValueEntries;
		for (int i=0; i < cookieValues.length; i++) {
			cookieValueEntries  = cookieValues[i].split(KEY_EQUAL_SIGN, 2);
			// A repeated cookie name keeps the value of its last segment.
			cookieMap.put(cookieValueEntries[0].trim(), cookieValueEntries[1].trim());
		}
		return cookieMap;
	}
	
	/**
	 * Uses a 4000 ms timeout and passes defaultValues unchanged to the tag list. Returns null when
	 * the page has no interim-tags list, the list has no links, or the fetch fails. Only the first
	 * matching list is read.
	 */
	public PanTagList parseUserPageToTagList(String jsoupUrl, HashMap<String, String> defaultValues) {
		PanTagList tagList = null;
		try {
			Document doc = Jsoup.connect(jsoupUrl)
					.userAgent(Constants.DESKTOP_USER_AGENT)
					.timeout(4000)
					.get();

			// ul interim tags
			Elements ulElements = doc.select(KEY_UL_ID_INTERIM_TAGS);
			if (ulElements != null && !ulElements.isEmpty()) {
				Elements aElements = ulElements.get(0).getElementsByTag(KEY_A);
				if (aElements != null && !aElements.isEmpty()) {
					tagList = new PanTagList(new LinkedHashMap<String, String>(aElements.size()+1), defaultValues);
					// Counts every link, including skipped "#" links, so idxTagBest is a position
					// among all links: links "#" then ".../best" give index 1 although the map
					// then holds one entry.
					int idx = -1;
					for (Element aElem : aElements) {
						idx = idx + 1;
						// Names of more than 15 characters are cut to 15 plus "...". Two tags that
						// truncate to the same name share one key: the later href replaces the
						// earlier one, and the key keeps its first position.
						String name = ellipsize(aElem.text().trim(), /*trimString after*/15);
						String hrefValue = aElem.attr(KEY_HREF);
						// Skips placeholder links whose href is exactly "#".
						if (hrefValue.length() == 1 && hrefValue.contains("#")) {
							continue;
						}
						// Keeps the last path segment, so "/user/5/tags/best" gives "best"; an
						// href without "/" gives lastIndexOf -1 plus 1, which is 0, and keeps the
						// whole href.
						String hrefString = hrefValue.substring(hrefValue.lastIndexOf("/")+1);
						if (hrefString.equals(Constants.TAG_BEST)) {
							tagList.setIdxTagBest(idx);
						}
						tagList.getTagMap().put(name, hrefString);
					}
					Log.i(TAG, "parseUserPageToTagList - count of tags: " + tagList.getTagMap().size());
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException during parseUserPageToTagList");
		}
		return tagList;
	}
	
	/**
	 * Null or input up to maxLength comes back unchanged; a 17-character name with maxLength 15
	 * becomes its first 15 characters plus "...", 18 in all.
	 */
	private static String ellipsize(String input, int maxLength) {
	    String ellip = "...";
	    if (input == null || input.length() <= maxLength) {
	        return input;
	    }
	    return input.substring(0, maxLength) + ellip;
	}

	/**
	 * Expects a top-level JSON array of objects and keys the places 0, 1, 2 in array order. Unlike
	 * the page methods, an IOException or malformed JSON reaches the caller; the finally block
	 * closes the reader and with it the given stream.
	 */
	public PanPlacesList readPlacesJsonStream(InputStream in) throws IOException {
		PanPlacesList placesList = new PanPlacesList();
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			int idxPlace = 0;
		    reader.beginArray();
		    while (reader.hasNext()) {
		    	placesList.getPlacesMap().put(idxPlace, readPlace(reader));
		    	idxPlace++;
		    }
		    reader.endArray();
		} finally {
		    reader.close();
		}
		return placesList;
	}
	
	/**
	 * Reads name, continent, latitude and longitude as strings; nextString also accepts JSON
	 * numbers. Any other key has its value skipped so the reader stays aligned for the next key.
	 */
	private PanPlace readPlace(JsonReader reader) throws IOException {
		reader.beginObject();
		PanPlace place = new PanPlace();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("name")) {
				place.setName(reader.nextString());
			} else if (name.equals("continent")) {
				place.setContinent(reader.nextString());
			} else if (name.equals("latitude")) {
				place.setLatitude(reader.nextString());
			} else if (name.equals("longitude")) {
				place.setLongitude(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return place;
	}
	
}
