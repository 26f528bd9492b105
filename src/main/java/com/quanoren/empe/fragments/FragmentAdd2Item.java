/*
 * Second page of the add-item form: the user picks images, sees them in a grid, and can remove one
 * by tapping it. Paths arrive through onImagesSelected and are added to two lists kept in step:
 * selected_images holds the paths and modelArrayList holds the grid's models, with the same index
 * for the same image. onNextClicked passes the paths to the host through FragmentAdd2CallBack once
 * at least one image is chosen.
 */
package com.quanoren.empe.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.quanoren.empe.R;
import com.quanoren.empe.adapters.AdapterUploadImages;
import com.quanoren.empe.helpers.SFDialogCallback;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.models.ModelUploadImages;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;

import java.util.ArrayList;

public class FragmentAdd2Item extends Fragment implements AdapterView.OnItemClickListener {

    FragmentAdd2CallBack mCallBack;
    //permanent objects
    Context context;

    //UI elements
    GridView fa2l_gv_grid;
    LinearLayout fa2l_ll_msg;
    FloatingActionButton fa2l_fab_upload;

    //data
    AdapterUploadImages adapterUploadImages;
    /**
     * Paths in selection order; because onImagesSelected skips paths already present, no path
     * appears twice.
     */
    ArrayList<String> selected_images = new ArrayList<>();
    ArrayList<ModelUploadImages> modelArrayList = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallBack = (FragmentAdd2CallBack) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentAdd2CallBack");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add2_layout, container, false);
        context = getActivity();
        fa2l_gv_grid = (GridView) rootView.findViewById(R.id.fa2l_gv_grid);
        fa2l_gv_grid.setOnItemClickListener(this);
        fa2l_ll_msg = (LinearLayout) rootView.findViewById(R.id.fa2l_ll_msg);
        fa2l_fab_upload = (FloatingActionButton) rootView.findViewById(R.id.fa2l_fab_upload);
        fa2l_fab_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AlbumSelectActivity.class);
                intent.putExtra("limit", 10);
                // Started on the host activity, so the picker's result goes to the activity with
                // request code 2000, not to this fragment; "limit" carries 10.
                getActivity().startActivityForResult(intent, 2000);
            }
        });

        // The adapter is built over modelArrayList itself, so additions and removals on that list
        // show up once the grid is reset or notified.
        adapterUploadImages = new AdapterUploadImages(context, R.layout.fragment_add2_layout, modelArrayList);
        return rootView;
    }
//interface between this activity and fragment CallBacks

    public interface FragmentAdd2CallBack {
        void openFileUpload(ArrayList<String> selected_images);
    }

    public void onNextClicked() {
        // Proceeding requires at least one image; otherwise only a toast is shown.
        if (selected_images.size() > 0) {
            mCallBack.openFileUpload(selected_images);
        } else {
            SFToast.createErrorToast(context, "Select at least 1 image");
        }
    }

    public void onImagesSelected(ArrayList<String> images_path) {
        // The empty-state message is hidden even when every incoming path was already selected.
        fa2l_ll_msg.setVisibility(View.GONE);
        for (int i = 0; i < images_path.size(); i++) {
            if (!selected_images.contains(images_path.get(i))) {
                selected_images.add(images_path.get(i));
                ModelUploadImages modelUploadImages = new ModelUploadImages(images_path.get(i));
                modelArrayList.add(modelUploadImages);
            }
        }
        // Setting the adapter again makes the grid show the models appended above.
        fa2l_gv_grid.setAdapter(adapterUploadImages);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
        SFDialogCallback.showDialog(context, "Remove Image", "Do you want to remove this image from upload queue for this item?", getString(android.R.string.ok), getString(android.R.string.cancel), R.color.app_primary, new SFDialogCallback.SFColoredCallbackDialogsIFace() {
            @Override
            public void onPositiveButtonClicked() {
                //remove this item from the queue
                modelArrayList.remove(i);
                selected_images.remove(i);
                if (modelArrayList.size() > 0) {
                    fa2l_ll_msg.setVisibility(View.GONE);
                } else {
                    // When the last image is removed, the empty-state message is shown again.
                    fa2l_ll_msg.setVisibility(View.VISIBLE);
                }
                adapterUploadImages.notifyDataSetChanged();

            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
    }
}
