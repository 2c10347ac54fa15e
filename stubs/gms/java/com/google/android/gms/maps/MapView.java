/* Stand-in for Google Play services' com.google.android.gms.maps.MapView (the Play services app and Google's servers can't run
 * here): only the members the app calls. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A plain view in place of the map renderer: it draws no tiles. getMapAsync delivers its one
 * GoogleMap on the main looper, then, once the view has a size, the map-loaded callback.
 */
public class MapView extends FrameLayout {
    private final GoogleMap mMap;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMap = new GoogleMap(this, new GoogleMapOptions());
        init();
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        mMap = new GoogleMap(this, options);
        init();
    }

    private void init() {
        if (getBackground() == null) {
            setBackgroundColor(0xFFDCE8D2);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click on the view reports the camera target, not the point that was tapped,
                // unlike the real map, which reports the tapped location.
                if (mMap.mClickListener != null) {
                    mMap.mClickListener.onMapClick(mMap.getCameraPosition().target);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
                if (getWidth() > 0) {
                    reportLoaded();
                } else {
                    addOnLayoutChangeListener(new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                            if (r > l) {
                                removeOnLayoutChangeListener(this);
                                reportLoaded();
                            }
                        }
                    });
                }
            }
        });
    }

    private void reportLoaded() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMap.mLoadedCallback != null) {
                    mMap.mLoadedCallback.onMapLoaded();
                }
            }
        });
    }

    /**
     * These lifecycle calls do nothing here; the real MapView needs them forwarded from the host
     * to create, render and release the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
