/*
 * Base dialog fragment that gives subclasses the hosting PanioActivity's bean and utilities by
 * casting the attached activity.
 */
package com.obsano.fragment;

import android.app.DialogFragment;

import com.obsano.PanioActivity;
import com.obsano.data.PanioBean;
import com.obsano.util.PanioUtils;

public abstract class PanioDialogFragment extends DialogFragment {

    protected PanioBean getPanioBean() {
        return getPanioActivity().getPanioBean();
    }

    protected PanioUtils getUtils() {
        // Returns null while no activity is attached, because getActivity() is then null;
        // getPanioBean has no such check.
        return (getPanioActivity() != null ? getPanioActivity().getUtils() : null);
    }

    protected PanioActivity getPanioActivity() {
        return (PanioActivity) getActivity();
    }
}
