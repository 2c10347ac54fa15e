/*
 * Runs sign-in and sign-out for Panoramio as web pages in a WebView and reacts to each page that
 * loads. The two flags isSigningIn and isSigningOut, set by initWebView, doSignOut and the page
 * callbacks, decide which links stay in the WebView and what each finished page does. When the
 * user page finishes during sign-in, the cookie and the user id from the URL are stored in the
 * bean and the DAO, and the settings page is loaded. doSignOut clears local state and loads the
 * sign-out URL; when a Panoramio page then finishes, sign-in starts again. Two progress dialogs
 * that the user cannot cancel are shown and hidden by page type.
 */
package com.obsano.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obsano.R;
import com.obsano.data.PanPhotoList;
import com.obsano.data.PanUrlsEnum;
import com.obsano.data.PanUser;
import com.obsano.util.Constants;

import java.util.Locale;

public class SignInFragment extends PanioFragment {

	public static final String TAG = SignInFragment.class.getSimpleName();

	private ProgressDialog mSignInProgDlg = null;
	private ProgressDialog mSignOutProgDlg = null;
	private WebView mWebView = null;

	/**
	 * True from the start of sign-in until the user page yields an id; it stays true after a
	 * failed id parse so the retry is handled.
	 */
	private boolean isSigningIn = false;
	/**
	 * Set only by doSignOut, and cleared when the first Panoramio page finishes after it.
	 */
	private boolean isSigningOut = false;


	public static Fragment create() {
		SignInFragment fragment = new SignInFragment();
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The WebView is looked up in the activity's views, which already include this fragment's
		// layout by the time onActivityCreated runs.
		mWebView = (WebView) getActivity().findViewById(R.id.web_view_fullscreen_content);
		mSignInProgDlg = getUtils().createProgressDialog(getActivity(), R.string.dialog_signing_in);
		// The user cannot cancel either progress dialog; only page transitions in onPageFinished
		// hide them, and onDestroy dismisses them.
		mSignInProgDlg.setCancelable(false);
		mSignOutProgDlg = getUtils().createProgressDialog(getActivity(), R.string.dialog_signing_out);
		mSignOutProgDlg.setCancelable(false);

		initWebView();
		getPanioActivity().isConnected();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_sign_in, container, false);
	}

	/**
	 * The annotation silences the lint warning for the JavaScript switch-on at the end of this
	 * method.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // A link goes to the external browser, with the WebView reset to sign-in, unless
                // one of these holds: signed in and on a settings page; signing out; or signing in
                // on a Panoramio, logon, processing or two-step page.
                boolean handled = false;

                // Avoid sign-out => open full link in the browser
                // Don't load log-in page => if already signed in and clicked sign-in
                if (!(isSignedIn() && isSettingsPage(urlNewString)) &&
                        !isSigningOut &&
                        (!isSigningIn || !(isPanoramioPage(urlNewString) || isAccountsLogonPage(urlNewString) ||
                                isSignInProcessingPage(urlNewString) || isTwoStepChallengePage(urlNewString)))) {
                    // The dialogs are hidden, not dismissed, so the same instances can be shown
                    // again later.
                    Intent intent = null;

                    if (mSignInProgDlg != null && mSignInProgDlg.isShowing())
                        mSignInProgDlg.hide();
                    if (mSignOutProgDlg != null && mSignOutProgDlg.isShowing())
                        mSignOutProgDlg.hide();
                    // Reload the sign-in page
                    mWebView.loadUrl(getSignInUrl());
                    // Open full link in the browser
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                    startActivity(intent);
                    handled = true;
                }
                // true stops the WebView from loading the link; false lets it load in place.
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                boolean isSettingsPage = isSettingsPage(url);
                boolean isAccountsLogonPage = isAccountsLogonPage(url);
                boolean isPanoramioPage = isPanoramioPage(url);
                boolean isPanoramioUserPage = isPanoramioUserPage(url);
                boolean isSignInProcessingPage = isSignInProcessingPage(url);
                boolean isTwoStepChallengePage = isTwoStepChallengePage(url);

                // Sign-in is complete when the finished page is a user page but not the settings
                // page.
                if (isSigningIn && !isSettingsPage && isPanoramioUserPage) {

                        // Syncing first makes CookieManager return the session cookie just set by
                        // the page.
                        CookieSyncManager.getInstance().sync();
                        getPanioBean().setCookie(CookieManager.getInstance().getCookie(PanUrlsEnum.PANORAMIO.toString()));
                        String userId = getUserIdFromUrl(mWebView.getUrl());

                        if (userId != null && userId.length() > 0) {
                            PanUser user = new PanUser();
                            // The id holds only digits, so Integer.valueOf fails only when the
                            // number is too large for an int.
                            user.setUserId(Integer.valueOf(userId));
                            user.setUserName("");
                            user.setMyUser(true);

                            // An existing user is updated; otherwise a new one is inserted only
                            // when no own user is stored yet. The bean gets the user in either
                            // case.
                            if (getDao().getUserById(user.getUserId()) != null)
                                getDao().updateUserDetails(null, user);
                            else if (getDao().getMyUser() == null)
                                getDao().insertUser(user);
                            getPanioBean().setUser(user);

                            Toast.makeText(getActivity(), getString(R.string.logged_in),
                                    Toast.LENGTH_LONG).show();
                            // That page finishes through the settings branch below, which hides
                            // the dialog and sets the title; the flag cleared next is already
                            // false when that happens.
                            mWebView.loadUrl(PanUrlsEnum.SETTINGS.toString());
                            isSigningIn = false;
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error_during_sign_in),
                                    Toast.LENGTH_LONG).show();
                            mWebView.loadUrl(getSignInUrl());
                        }

                } else if (isSettingsPage) {
                    if (getActivity() != null && getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(R.string.action_account);
                    }
                    mSignInProgDlg.hide();
                } else if (isSignInProcessingPage) {
                    // Processing pages show the dialog, while logon and two-step pages hide it so
                    // the user can enter data.
                    mSignInProgDlg.show();
                } else if (isAccountsLogonPage) {
                    mSignInProgDlg.hide();
                } else if (isTwoStepChallengePage) {
                    mSignInProgDlg.hide();
                } else if (isSigningOut && !isPanoramioPage) {
                    mSignOutProgDlg.show();
                } else if (isSigningOut && isPanoramioPage) {
                    isSigningOut = false;
                    isSigningIn = true;
                    mWebView.loadUrl(getSignInUrl());
                    Toast.makeText(getActivity(), getString(R.string.signed_out),
                            Toast.LENGTH_LONG).show();
                    mSignOutProgDlg.hide();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

		mWebView.getSettings().setJavaScriptEnabled(true);

		// The cookie, user and activity login state, all checked by isSignedIn, pick the first
		// page: sign-in or settings.
		if (!isSignedIn()) {
			mWebView.loadUrl(getSignInUrl());
			isSigningOut = false;
			isSigningIn = true;

		} else {
			mWebView.loadUrl(PanUrlsEnum.SETTINGS.toString());
			isSigningIn = false;
		}
	}

	private String getSignInUrl() {

		String locale = Locale.getDefault().toString();
		// The default locale is appended as is, so for en_US the URL ends in "en_US".
		return (PanUrlsEnum.SIGN_IN.toString() + locale);
	}

	private boolean isSignedIn() {

		// All three must hold; doSignOut clears the cookie, so this is false right after sign-out.
		return getPanioBean().getCookie() != null && getPanioBean().getUser() != null
				&& getPanioActivity().isLoggedIn();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// The dialogs belong to this activity's window, so they go with it.
		mSignInProgDlg.dismiss();
		mSignOutProgDlg.dismiss();
		super.onDestroy();
	}

	public void doSignOut() {
		// Set before the sign-out URL loads, so the page callbacks treat the pages that follow as
		// sign-out.
		isSigningOut = true;
		getPanioBean().setCookie(null);
		getPanioBean().setUser(new PanUser());
		getPanioBean().setFavoritePhotoList(new PanPhotoList());
		getPanioBean().setMyPhotoList(new PanPhotoList());
		// All local tables are dropped and recreated, and the user is reset to an empty PanUser,
		// so no cached data from the account remains.
		getDao().dropCreateTables();
		mWebView.loadUrl(PanUrlsEnum.SIGN_OUT.toString());

		MenuItem signOutItem = getPanioActivity().getMenu().findItem(R.id.action_sign_out);
		if (signOutItem != null) {
			signOutItem.setVisible(false);
		}
	}

	private boolean isPanoramioPage(String url) {
		// A match anywhere in the URL counts, query string included.
		return url.contains(PanUrlsEnum.PANORAMIO.toString());
	}

	private boolean isPanoramioUserPage(String url) {
		return url.contains(PanUrlsEnum.PANORAMIO_USER.toString());
	}

	private boolean isAccountsLogonPage(String url) {
		// The URL must contain both the accounts marker and the sign-in marker.
		return (url.contains(Constants.GOOGLE_ACCOUNTS) &&
				url.contains(Constants.GOOGLE_SIGN_IN));
	}

	private boolean isSignInProcessingPage(String url) {
		return (url.contains(Constants.GOOGLE_ACCOUNTS) &&
				(url.contains(Constants.GOOGLE_CHECK_COOKIE) || url.contains(Constants.GOOGLE_SETSID)));
	}

	private boolean isTwoStepChallengePage(String url) {
		return (url.contains(Constants.GOOGLE_ACCOUNTS) &&
				(url.contains(Constants.GOOGLE_SIGN_IN_CHALLENGE) || url.contains(Constants.GOOGLE_FINISH_SIGN_IN) || url.contains(Constants.GOOGLE_SMS_AUTH)));
	}

	private boolean isSettingsPage(String url) {
		return url.contains(PanUrlsEnum.SETTINGS.toString());
	}

	private String getUserIdFromUrl(String url) {
		// This drops the first N characters, where N is the length of the user-page prefix, and
		// keeps the digits that follow. It yields the id only when the URL begins with that
		// prefix; for example, prefix + "123?with_photo_id=0" gives "123".
		return url.substring(PanUrlsEnum.PANORAMIO_USER.toString().length()).replaceFirst("\\D.*", "");
	}

	/**
	 * Tests for the literal marker "ga_connect_to_panoramio" anywhere in the URL.
	 */
	private boolean isConnectToPanoramioPage(String url) {
		return url.contains("ga_connect_to_panoramio");
	}
}
