/* Stand-in for Google Play services' com.google.android.gms.common.api.Api (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.common.api;

/** Names an API a client is built with. */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
