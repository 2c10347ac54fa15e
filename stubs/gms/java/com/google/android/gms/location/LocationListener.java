/* Stand-in for Google Play services' com.google.android.gms.location.LocationListener (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
