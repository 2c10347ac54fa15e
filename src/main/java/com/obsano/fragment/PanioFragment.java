/*
 * Base fragment whose getters all go to the hosting PanioActivity, giving subclasses its bean,
 * utilities, support action bar, async task helper and data access object.
 */
package com.obsano.fragment;

import android.app.Fragment;
import android.support.v7.app.ActionBar;

import com.obsano.PanioActivity;
import com.obsano.data.PanioBean;
import com.obsano.data.PanioDAO;
import com.obsano.util.PanioAsyncTasks;
import com.obsano.util.PanioUtils;

public abstract class PanioFragment extends Fragment {

    protected PanioBean getPanioBean() {
        return getPanioActivity().getPanioBean();
    }

    protected PanioUtils getUtils() {
        return getPanioActivity().getUtils();
    }

    protected PanioActivity getPanioActivity() {
        // Every getter casts through here, so the host must be a PanioActivity and the fragment
        // must be attached, or the call throws.
        return (PanioActivity) getActivity();
    }

    protected ActionBar getSupportActionBar() {
        return getPanioActivity().getSupportActionBar();
    }

    protected PanioAsyncTasks getAsync() {
        return getPanioActivity().getAsync();
    }

    protected PanioDAO getDao() {
        return getPanioActivity().getDao();
    }
}
