package com.obsano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that shows the image as the TextView's left compound drawable, sized to its
 * intrinsic bounds.
 */
class TextViewTarget implements Target {

    private TextView mTextView;
    private Context mContext;

    public TextViewTarget(Context context, TextView textView) {
        this.mTextView = textView;
        this.mContext = context;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Wrapping with the context's resources scales the bitmap for screen density. A null
        // drawable clears the left slot.
        mTextView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mContext.getResources(),bitmap), null, null, null);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        mTextView.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        mTextView.setCompoundDrawablesWithIntrinsicBounds(placeHolderDrawable, null, null, null);
    }
}
