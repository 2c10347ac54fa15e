package com.obsano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsano.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that shows each load stage in the card's image view. The card's text view is
 * looked up but not written here.
 */
public class PhotoCardViewTarget implements Target {

    private Context mContext;
    private CardView mCardView;
    private TextView mTextView;
    private ImageView mImageView;

    public PhotoCardViewTarget(Context context, CardView cardView) {
        this.mContext = context;
        this.mCardView = cardView;

        this.mTextView = (TextView) mCardView.findViewById(R.id.card_view_text);
        this.mImageView = (ImageView) mCardView.findViewById(R.id.card_view_image);

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Casts to BitmapDrawable, so any error drawable set on the request must be bitmap-backed.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        mImageView.setImageBitmap(((BitmapDrawable) errorDrawable).getBitmap());
    }

    /**
     * The placeholder drawable must likewise be a BitmapDrawable.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        mImageView.setImageBitmap(((BitmapDrawable) placeHolderDrawable).getBitmap());
    }
}
