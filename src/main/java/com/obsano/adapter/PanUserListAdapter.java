package com.obsano.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.obsano.R;
import com.obsano.data.PanUser;
import com.obsano.util.PanioUtils;

/**
 * Adapter class that is used to list the user objects
 */
public class PanUserListAdapter extends CursorAdapter {

    private PanioUtils mUtils = null;
    private LayoutInflater mInflater;

    /**
     * A fresh PanioUtils is created per adapter for sizing rows and loading avatars.
     */
    public PanUserListAdapter(Context context, Cursor c) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
        mUtils = new PanioUtils();
    }

    // bind the user data to the view here
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // get the user object from the cursor
        PanUser user = PanUser.cursorToUser(cursor);
        // get the user name view
        TextView userNameTextView = (TextView) getSubViewById(view, R.id.user_list_item_avatar_name);
        // set the dimensions dynamically
        ViewGroup.LayoutParams layoutParams = userNameTextView.getLayoutParams();
        // The row height follows the thumbnail size for the screen density, and the width fills
        // the parent.
        layoutParams.height = mUtils.getThumbSizeByDPI(context);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        userNameTextView.setLayoutParams(layoutParams);
        // load the avatar
        mUtils.loadUserAvatarForUserList(context, userNameTextView, user.getUserId());
        // load the user name
        userNameTextView.setText(user.getUserName());
    }

    /**
     * Searches only the direct children of v, which must be a ViewGroup. Returns null when v has
     * no children. bindView casts the result to TextView, so the layout must keep the name view as
     * a direct child.
     */
    private View getSubViewById(View v, int id) {
        // returns the matching child, or the last child if none matches
        View child = null;
        for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
            child = ((ViewGroup)v).getChildAt(i);
            if (child.getId() == id) {
                break;
            }
        }

        return child;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.item_user_list, parent, false);
    }

}
