/*
 * Fills a photo grid from a database cursor, turning each row into a PanPhoto and loading one of
 * its image URLs into a drawee view. newView inflates either a card layout or a plain image
 * layout, and bindView fills the matching views. The constructor takes the card mode, screen
 * density and mobile-connection state once and keeps them fixed. getThumbBasePhotoType then uses
 * the density and connection state to choose which photo size's URL to load. With
 * FLAG_REGISTER_CONTENT_OBSERVER, the adapter refreshes itself when the cursor's content changes.
 */
package com.obsano.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obsano.PanioActivity;
import com.obsano.R;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoUrls;

/**
 * Adapter class that is used to list the photo objects
 */
public class PanPhotoGridAdapter extends CursorAdapter {
    public static final String TAG = PanPhotoGridAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private int mDensityDPI;
    private boolean mIsConnectedMobile;

    private boolean mIsCardViewMode = false;

    /**
     * The context must be a PanioActivity, because it is cast to one to read the connection type.
     * Density and mobile state are read only here, so a later switch between mobile and Wi-Fi
     * changes nothing until a new adapter is built.
     */
    public PanPhotoGridAdapter(Context context, Cursor c, boolean isCardViewMode) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
        mDensityDPI = context.getResources().getDisplayMetrics().densityDpi;
        mIsConnectedMobile = ((PanioActivity) context).isConnectedMobile();
        mIsCardViewMode = isCardViewMode;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // get the photo from cursor
        PanPhoto photo = PanPhoto.cursorToPhoto(cursor);
        // the base photo size to be loaded
        PanPhotoUrls.PanPhotoTypeEnum basePhotoType = getThumbBasePhotoType();
        // the image url that will be loaded
        String photoUrl = photo.getPhotoUrls().getUrl(basePhotoType);

        // The card branch fills the place-name text and the card image, while the plain branch
        // sets only the grid image; each looks up ids that exist only in the layout newView chose
        // for the same mode.
        if (mIsCardViewMode) {
            CardView cardView = (CardView) view.findViewById(R.id.card_view);
            TextView cardViewText = (TextView) view.findViewById(R.id.card_view_text);
            cardViewText.setText(photo.getPlaceName());
            Log.i(TAG, "Loading Photo Url: " + photoUrl);
            SimpleDraweeView cardViewImage = (SimpleDraweeView) view.findViewById(R.id.card_view_image);
            // show sized and aspect ratio checked image //
            cardViewImage.setImageURI(Uri.parse(photoUrl));

        } else {
            Log.i(TAG, "Loading Photo Url: " + photoUrl);

            SimpleDraweeView photoViewImage = (SimpleDraweeView) view.findViewById(R.id.photo_grid_item_image);
            // show sized and aspect ratio checked image //
            photoViewImage.setImageURI(Uri.parse(photoUrl));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Mode is fixed per adapter, so every recycled view has the layout that bindView expects.
        return (mIsCardViewMode) ? mInflater.inflate(R.layout.item_photo_grid_cardview, parent, false) :
                mInflater.inflate(R.layout.item_photo_grid_image, parent, false);
    }

    /**
     * On a mobile connection the result is always SMALL_LAND. Otherwise only a density of exactly
     * DENSITY_XXXHIGH gets MEDIUM_LAND. For example, 640 dpi on Wi-Fi gives MEDIUM_LAND, the same
     * screen on mobile gives SMALL_LAND, and in-between densities such as 400 fall through to
     * SMALL_LAND.
     */
    public PanPhotoUrls.PanPhotoTypeEnum getThumbBasePhotoType() {
        // determine screen pixel density
        PanPhotoUrls.PanPhotoTypeEnum basePhotoType = (mIsConnectedMobile) ?
                PanPhotoUrls.PanPhotoTypeEnum.SMALL_LAND : (mDensityDPI == DisplayMetrics.DENSITY_LOW) ?
                /* 120 dpi */
                PanPhotoUrls.PanPhotoTypeEnum.SMALL_LAND :
                (mDensityDPI == DisplayMetrics.DENSITY_MEDIUM) ?
                        /* 160 dpi */
                        PanPhotoUrls.PanPhotoTypeEnum.SMALL_LAND :
                        (mDensityDPI == DisplayMetrics.DENSITY_HIGH) ?
                                /* 240 dpi */
                                PanPhotoUrls.PanPhotoTypeEnum.SMALL_LAND :
                                (mDensityDPI == DisplayMetrics.DENSITY_XHIGH) ?
                                        /* 320 dpi */
                                        PanPhotoUrls.PanPhotoTypeEnum.SMALL_LAND :
                                        (mDensityDPI == DisplayMetrics.DENSITY_XXHIGH) ?
                                                /* 480 dpi */
                                                PanPhotoUrls.PanPhotoTypeEnum.SMALL_LAND :
                                                (mDensityDPI == DisplayMetrics.DENSITY_XXXHIGH) ?
                                                        /* 640 dpi */
                                                        PanPhotoUrls.PanPhotoTypeEnum.MEDIUM_LAND :
                                                        PanPhotoUrls.PanPhotoTypeEnum.SMALL_LAND;
        return basePhotoType;
    }

}
