/*
 * Shows the favorite users from a local database cursor in a list and opens a photo screen for the
 * tapped user. Setup runs from onActivityCreated because init, trySetupSwipeRefresh and
 * initListView all find views through getActivity().findViewById, which needs the activity's
 * layout to hold this fragment's view. One cursor is fetched in init, backs both the adapter and
 * the click handler, and is closed in onDestroy. A remote load of favorite users starts when a
 * logged-in user has no local rows, and again on every swipe-to-refresh.
 */
package com.obsano.fragment;

import static com.obsano.util.Constants.EXTRA_CUSTOM_BG_COLOR;
import static com.obsano.util.Constants.EXTRA_SHOW_PHOTOS_MODE;
import static com.obsano.util.Constants.MODE_SHOW_PHOTOS_OF_USER;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsano.R;
import com.obsano.activity.MainActivity;
import com.obsano.activity.ShowPhotosForPlaceOrUserActivity;
import com.obsano.adapter.PanUserListAdapter;
import com.obsano.data.PanUser;

/**
 * Fragment for viewing list of favorite users.
 */
public class UserListFragment extends PanioFragment {
    public static final String TAG = UserListFragment.class.getSimpleName();
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    /**
     * Owned by this fragment: null until init runs, then shared by the list adapter and
     * showPhotosOfUser, and closed in onDestroy.
     */
    private Cursor mCursor = null;

    public static Fragment create() {
        UserListFragment fragment = new UserListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init must run before initListView, because the adapter is built from mCursor; in the
        // other order the adapter would get null.
        init();
        setupActionBar();
        initListView();
    }

    private void setupActionBar() {
    }

    private void init() {
        mCursor = getDao().getFavoriteUserListCursor();
        trySetupSwipeRefresh();
        final ProgressDialog progress = getUtils().createProgressDialog(getActivity(), R.string.loading);
        // Both conditions must hold: a logged-in user with 0 cached rows starts a remote load,
        // while with 5 cached rows no load starts and the cached rows are shown.
        if (getPanioActivity().isLoggedIn() && mCursor.getCount() == 0) {
            getAsync().loadFavUsersForUser(getPanioBean().getUser().getUserId(), getListView(), 1, progress, getPanioActivity().isConnected());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    private void initListView() {

        final ListView listView = (ListView) getActivity().findViewById(R.id.fragment_user_list_view);
        listView.setAdapter(new PanUserListAdapter(getActivity(), mCursor));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPhotosOfUser(position, view);
            }
        });
    }

    
    private void trySetupSwipeRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh_layout);

        ((MainActivity) getActivity()).trySetupSwipeRefresh();

        // Each pull-to-refresh calls refreshData, which reloads without a progress dialog.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        ((MainActivity) getActivity()).updateRefreshAction();
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * The tapped row's avatar background must be a ColorDrawable, or the cast throws
     * ClassCastException before any navigation.
     */
    private void showPhotosOfUser(int position, View view) {
        // get clicked user_list_avatar_name and use its background color for user detail fragment header color
        final TextView textView = (TextView) view.findViewById(R.id.user_list_item_avatar_name);
        final ColorDrawable drawable = (ColorDrawable) textView.getBackground();

        // The list position maps straight to a cursor row because the adapter is built on this
        // same cursor; moving it here changes the shared cursor position.
        mCursor.moveToPosition(position);
        getPanioBean().setSelectedUser(PanUser.cursorToUser(mCursor));

        Intent intent = new Intent(getActivity(), ShowPhotosForPlaceOrUserActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_SHOW_PHOTOS_MODE, MODE_SHOW_PHOTOS_OF_USER);
        // The photo screen is told to show one user's photos and gets an int header color derived
        // from the tapped avatar's background.
        extras.putInt(EXTRA_CUSTOM_BG_COLOR, getUtils().getDefaultColor(getActivity(), drawable, getPanioActivity().isPro()));
        intent.putExtras(extras);
        startActivity(intent);

    }

    /**
     * Looks the list view up again on each call instead of caching it.
     */
    private ListView getListView() {
        return (ListView) getActivity().findViewById(R.id.fragment_user_list_view);
    }

    public void refreshData() {
        // Unlike init, this runs whatever the local row count is and passes null in place of a
        // progress dialog.
        getAsync().loadFavUsersForUser(getPanioBean().getUser().getUserId(), getListView(), 1, null, getPanioActivity().isConnected());
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before init fetched the cursor.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }
}
