/* Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
