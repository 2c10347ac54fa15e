package com.obsano;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder for tests (Robolectric's answers nothing): a few addresses, address line 1
 * being postcode and city as the platform's geocoder gives it.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    static final String[][] ADDRESSES = {
            {"Pariser Platz", "10117 Berlin", "52.516389", "13.377778"},
            {"Marienplatz", "80331 Munich", "48.137154", "11.576124"},
            {"Place de l'Hotel de Ville", "75004 Paris", "48.856614", "2.352222"},
            {"Stephansplatz, 1010 Wien, Austria", "", "48.208493", "16.373118"},   // one line, as newer geocoders give
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        String[] nearest = ADDRESSES[0];
        for (String[] a : ADDRESSES) {
            // The distance is plain Euclidean distance in degrees. The strict less-than keeps the
            // earlier row on a tie, so the first row stays the answer unless another is strictly
            // closer.
            if (Math.hypot(Double.parseDouble(a[2]) - latitude, Double.parseDouble(a[3]) - longitude)
                    < Math.hypot(Double.parseDouble(nearest[2]) - latitude, Double.parseDouble(nearest[3]) - longitude)) {
                nearest = a;
            }
        }
        return List.of(address(nearest));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (String[] a : ADDRESSES) {
            // A '+' left over from a URL query counts as a space, so "75004+Paris" matches the
            // Paris row. Matching ignores case and looks only at column 1, never at the street
            // line.
            if (a[1].toLowerCase(Locale.ROOT).contains(locationName.replace('+', ' ').toLowerCase(Locale.ROOT).trim())) {
                found.add(address(a));
            }
        }
        return found;
    }

    private static Address address(String[] a) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, a[0]);
        if (!a[1].isEmpty()) {
            address.setAddressLine(1, a[1]);
        }
        address.setLatitude(Double.parseDouble(a[2]));
        address.setLongitude(Double.parseDouble(a[3]));
        return address;
    }
}
