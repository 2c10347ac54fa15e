/* Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** A failed connection of the stand-in client; it never offers a resolution. */
public class ConnectionResult {
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
