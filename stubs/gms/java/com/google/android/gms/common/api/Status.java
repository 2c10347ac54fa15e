/* Stand-in for Google Play services' com.google.android.gms.common.api.Status (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status(true, "SUCCESS");
    public static final Status FAILURE = new Status(false, "NOT_FOUND");

    private final boolean mSuccess;
    private final String mText;

    private Status(boolean success, String text) {
        mSuccess = success;
        mText = text;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    public String toString() {
        return "Status{" + mText + "}";
    }
}
