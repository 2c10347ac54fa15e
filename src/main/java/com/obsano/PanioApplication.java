/*
 * Application that creates the shared Volley request queue, starts Fresco and the analytics
 * tracker at process start, and holds the PanioBean that all activities share.
 */
package com.obsano;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.obsano.data.PanioBean;
import com.obsano.util.AnalyticsManager;

public class PanioApplication extends Application {
    private PanioBean mPanioBean;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        mRequestQueue = Volley.newRequestQueue(this);

        Fresco.initialize(this);

        AnalyticsManager.initializeAnalyticsTracker(this);
    }

    /**
     * Always false here, so PanioActivity picks its non-pro colours.
     */
    public boolean isPro() {
        return false;
    }

    public PanioBean getPanioBean() {
        return mPanioBean;
    }

    public void setPanioBean(PanioBean panioBean) {
        this.mPanioBean = panioBean;
    }

    public RequestQueue getRequestQueue() {
        // Creates the queue on demand if onCreate has not yet set it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }

        return mRequestQueue;
    }
}
