/*
 * Shows a dialog listing the tags of one photo and, when one is picked, asks the hosting
 * PanioActivity to load the photo grid for that tag's value. setTagList must be called before
 * showing, because the list and the name array it yields feed the item list and the click lookup.
 * Both are written to the saved state and read back when the dialog is recreated.
 */
package com.obsano.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.obsano.PanioActivity;
import com.obsano.R;
import com.obsano.data.PanTagList;

/**
 * Class: PhotoTagsDialogFragment
 * <p>
 * Diese Klasse realisiert einen Dialog, um einer Auswahlliste der in einem Bild vorhandenen Tag's
 * <p>
 */
public class PhotoTagsDialogFragment extends PanioDialogFragment {
    public static final String TAG = PhotoTagsDialogFragment.class.getSimpleName();
    private static final String STATE_TAGARRAY = "tagarray";
    private static final String STATE_TAGLIST = "taglist";

    private PanTagList mTagList;
    /**
     * Same order as the dialog's item list, so a clicked position indexes straight into it.
     */
    private String[] mTagArray;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        builder.setTitle(R.string.action_choose_tag)
               .setItems(mTagList.getTagsAsArray(), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int position) {
                       String tagName = mTagArray[position];
                       // The tag name is only the map key; the value looked up here is what the
                       // activity receives for loading the photos.
                       String tagValue = mTagList.getTagMap().get(tagName);

                       // Lade eine Liste von Photos, die _nur_ das ausgewählte TAG haben
                       ((PanioActivity)getActivity()).loadPhotoListForGrid(tagValue, mTagList);
                   }
                       });

                       return builder.create();
                   }

                   /**
                    * Call before show; onCreateDialog reads mTagList with no null check.
                    */
                   public void setTagList(PanTagList theList)
                   {
                       mTagList = theList;
                       mTagArray = theList.getTagsAsArray();
                   }

        @Override
        public void onSaveInstanceState (Bundle outState){

            super.onSaveInstanceState(outState);

            // The tag list is stored as a Serializable, so PanTagList must implement Serializable
            // or saving the state fails.
            outState.putSerializable(STATE_TAGLIST, mTagList);
            outState.putStringArray(STATE_TAGARRAY, mTagArray);
        }

        @Override
        public void onDestroy () {
            super.onDestroy();
        }

        @Override
        public void onPause () {

            super.onPause();
        }

        /**
         * Restore all data in this fragment from last saved Instance
         */
        protected void restoreInstanceState (Bundle savedInstanceState){

            // Restores the same two fields that onSaveInstanceState wrote, under the same keys.
            mTagList = (PanTagList) savedInstanceState.getSerializable(STATE_TAGLIST);
            mTagArray = savedInstanceState.getStringArray(STATE_TAGARRAY);
        }
    }
