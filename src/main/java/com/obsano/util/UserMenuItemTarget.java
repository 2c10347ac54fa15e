package com.obsano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that sets the menu item's icon at each load stage.
 */
class UserMenuItemTarget implements Target {

    private MenuItem mUserMenuItem;
    private Context mContext;

    public UserMenuItemTarget(Context context, MenuItem userMenuItem) {
        this.mUserMenuItem = userMenuItem;
        this.mContext = context;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // A resources-aware BitmapDrawable keeps the icon scaled for screen density.
        mUserMenuItem.setIcon(new BitmapDrawable(mContext.getResources(),bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        mUserMenuItem.setIcon(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        mUserMenuItem.setIcon(placeHolderDrawable);
    }
}
