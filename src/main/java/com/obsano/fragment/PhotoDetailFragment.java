package com.obsano.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.obsano.PanioActivity;
import com.obsano.R;
import com.obsano.activity.ShowPhotoViewPagerActivity;
import com.obsano.data.PanPhoto;
import com.obsano.data.PanPhotoUrls;
import com.obsano.util.PanioUtils;
import com.obsano.util.zoomable.DraweeViewZoomable;

/**
 * Detailansicht eines Photos (ein Slide der {@link android.support.v4.view.ViewPager}
 *
 * <p>This class is used by the {@link com.obsano.activity.ShowPhotoViewPagerActivity} to
 * provide the XML-defined content view for the layer item view
 * when presented as a slide in the ViewPager interface.</p>
 *
 */
public class PhotoDetailFragment extends Fragment {
    /**
     * One ViewPager slide showing the photo at one position, taken from the arguments or from
     * saved state.
     */
    private static final String TAG = PhotoDetailFragment.class.getSimpleName();
    public static final String ARG_POSITION = "position";
    private DraweeViewZoomable mDraweeView;
    private static PanPhoto mPhoto = null;
    private int mPosition;

    /**
     * Create a Fragment to display the photo at the given position
     */
    public static Fragment create( int position )   {

        PhotoDetailFragment f = new PhotoDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        f.setArguments(args);

        return f;
    }

    /**
     * Setup runs here because it needs the host activity's photo list and views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init(savedInstanceState);
    }

    /**
     * Initialisiere Fragment für die Anzeige des Photos
     */
    private void init( Bundle savedInstanceState) {

        // The host must be a ShowPhotoViewPagerActivity, or this cast fails.
        ShowPhotoViewPagerActivity parent = (ShowPhotoViewPagerActivity)getActivity();

        // hole Position des Elements:
        // 1. aus savedInstance (z.B. bei Screen Rotation etc.)
        // 2. aus Fragment-Argument (z.B. Neuerzeugung)
        if (savedInstanceState != null) {

            restoreFragmentInstanceState(savedInstanceState);

        } else  {

            mPosition = getArguments().getInt(ARG_POSITION);
        }

        // hole richtiges PanPhoto-Objekt anhand der Position
        mPhoto = parent.getPhoto(mPosition);

        // hole die DraweeView als Ziel des jeweiligen Photos
        mDraweeView = (DraweeViewZoomable) getView().findViewById(R.id.fullscreen_image_content);
        mDraweeView.setId(mPosition);

        // Must run after mPhoto and mDraweeView are set, because loadPhoto reads both.
        loadPhoto();
        // Activity informieren, dass ein Photo angezeigt wurde
        parent.onPhotoIsViewed();
    }

    protected PanioUtils getUtils() {
        return ((PanioActivity)getActivity()).getUtils();
    }

    /**
     * Lade das Photo (erst niedrige, dann hohe Aufloesung)
     */
    private void loadPhoto( ) {

        Log.i(TAG, "Loading Photo: " + mPhoto.getPhotoId());

        // get the best photoType for DPI and orientation
        PanPhotoUrls.PanPhotoTypeEnum photoType = getUtils().getFullScreenPhotoTypeByDPI(getActivity(), mPhoto.getOrientation());

        // The preview is always MEDIUM_LAND whatever the orientation; only the final image follows
        // DPI and orientation.
        Uri lowResUri = Uri.parse(mPhoto.getPhotoUrls().getUrl(PanPhotoUrls.PanPhotoTypeEnum.MEDIUM_LAND));
        Uri highResUri = Uri.parse(mPhoto.getPhotoUrls().getUrl(photoType));

        // The low-res image shows until the high-res one arrives, and the last image stays visible
        // if a request fails.
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(lowResUri))
                .setImageRequest(ImageRequest.fromUri(highResUri))
                .setRetainImageOnFailure(true)
                .setOldController(mDraweeView.getController())  // reuse old controller
                .build();

        mDraweeView.setController(draweeController);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_photo_detail, container, false);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // This is stored as a Serializable Integer, which getInt in restoreFragmentInstanceState
        // still reads back as an int.
        outState.putSerializable(ARG_POSITION, mPosition);
    }

    /**
     * Restore all data in this fragment from last saved Instance
     */
    private void restoreFragmentInstanceState(Bundle savedInstanceState) {

        // A missing key yields 0, the first photo.
        mPosition = savedInstanceState.getInt(ARG_POSITION);
    }
}
