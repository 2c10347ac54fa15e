package com.obsano.util;

import android.content.Context;
import android.location.Address;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * Class for resolving data from intents.
 */
public class IntentDataResolver {

    static final String Q = "q=";
    static final String DADDR = "daddr=";

    public static final String USER = "user/";
    public static final String TAGS = "tags/";
    public static final String PHOTO = "photo/";

    /**
     * Resolve address param from intent.
     * 
     * @param intentData
     * @return String resolved address
     */
    public static String getMapsQueryParameterFromData(Uri intentData) {

        // For "geo:0,0?q=Berlin" the scheme-specific part is "0,0?q=Berlin".
        String schemeSpecificPart = intentData.getSchemeSpecificPart();
        String queryParameter = null;

        // Query param? not null
        if (schemeSpecificPart.contains(Q)) {
            queryParameter = extractParam(schemeSpecificPart, Q);
        }

        // navigate param? not null
        else if (schemeSpecificPart.contains(DADDR)) {
            queryParameter = extractParam(schemeSpecificPart, DADDR);
        }

        // When both keys are present, q= wins over daddr=. When neither is present, null is
        // returned.
        return queryParameter;
    }

    /**
     * Resolve query param from intent.
     * 
     * @param intentData
     * @return LatLng found LatLng
     */
    public LatLng getGeoQueryParameterFromData(Context context, PanioUtils utils, Uri intentData) {

        String schemeSpecificPart = intentData.getSchemeSpecificPart();
        String query = null;

        String latitude = null;
        String longitude = null, address = null;

        // geo:0,0?query&address
        if (schemeSpecificPart.contains("0,0?q=")) {
            query = intentData.getQuery();

            // geo:0,0?query=coordinates, two numbers joined by a comma
            if (query.matches(Q + "-?[\\d.]+,-?[\\d.]+")) {
                latitude = query.substring(Q.length(), query.indexOf(","));
                longitude = query.substring(query.indexOf(",") + 1, query.length());
            }
            else {
                // geo:0,0?q=address
                address = extractParam(query, Q);

                // Geocodes the address text. If it can't be resolved, latitude and longitude stay
                // null and the method returns null.
                Address mapLoc = utils.getAddressFromLocation(context, null, address);
                if (mapLoc != null) {
                    latitude = String.valueOf(mapLoc.getLatitude());
                    longitude = String.valueOf(mapLoc.getLongitude());
                }
            }
        }

        // geo:[latitude],[longitude]
        else {
            // A comma is required here. For "52.5,13.4?z=9" the latitude is "52.5" and the
            // longitude is "13.4".
            latitude = schemeSpecificPart.substring(0, schemeSpecificPart.indexOf(","));
            // the query part is optional
            int longitudeEnd = schemeSpecificPart.indexOf("?");
            if (longitudeEnd < 0) {
                longitudeEnd = schemeSpecificPart.length();
            }
            longitude = schemeSpecificPart.substring(schemeSpecificPart.indexOf(",") + 1, longitudeEnd);
        }

        LatLng mapParameter = null;
        if (latitude != null && longitude != null) {
            // Double.valueOf throws NumberFormatException on text that isn't numeric.
            mapParameter = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        }

        return mapParameter;
    }

    /**
     * Extracts requested parameter from intent data scheme specific part. Some parameters could be at last position, so strip them off from useless char's as '&' and
     * '?'.
     * 
     * @param intentData
     * @param parameterKey
     * @return parameter value or null if the key is not present
     */
    public static String extractPanoramioParameterFromData(Uri intentData, String parameterKey) {
        // With key "user/", the part "//host/user/123?x=1" gives "123".
        String param = intentData.getSchemeSpecificPart();
        String parameterValue = null;

        // Query param? not null
        if (param.contains(parameterKey)) {
            parameterValue = extractParam(param, parameterKey);
        }

        return parameterValue;
    }

    /**
     * Extract parameter value from given string content.
     * 
     * @param content
     * @param parameterKey
     * @return String parameter
     */
    private static String extractParam(String content, String parameterKey) {

        // The value starts right after the first occurrence of the key. Callers check contains()
        // first so that the key is present.
        String result = content.substring(content.indexOf(parameterKey) + parameterKey.length(), content.length());
        if (result != null) {
            // Only one delimiter applies, checked in this order: '&', then '?', then '/'. For
            // example, "q=Berlin&z=9" gives "Berlin".
            if (result.contains("&")) {
                result = result.substring(0, result.indexOf("&"));
            }
            else if (result.contains("?")) {
                result = result.substring(0, result.indexOf("?"));
            }
            else if (result.contains("/")) {
                result = result.substring(0, result.indexOf("/"));
            }
        }
        else {
            result = null;
        }

        return result;
    }
}
