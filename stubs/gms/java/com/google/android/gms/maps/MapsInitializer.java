/* Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
