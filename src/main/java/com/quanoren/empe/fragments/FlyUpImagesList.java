/*
 * Shows a bottom sheet that lists images with their descriptions, built from two parallel string
 * arrays passed in the arguments. onCreateView inflates the layout. onViewCreated tints the
 * toolbar with the base color and fills the list that the adapter reads, and onCreateDialog makes
 * the sheet open fully expanded. When the arrays are missing or there are no images, it shows an
 * error toast and dismisses itself.
 */
package com.quanoren.empe.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quanoren.empe.R;
import com.quanoren.empe.adapters.AdapterImagesList;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.SessionManager;
import com.quanoren.empe.models.ModelImagesList;

import java.util.ArrayList;

public class FlyUpImagesList extends BottomSheetDialogFragment {


    Toolbar fil_toolbar;
    RecyclerView fil_rv_list;

    SessionManager sessionManager;
    String[] images_array, desc_array;
    /**
     * base_color is a color resource id, resolved with ContextCompat.getColor for the toolbar icon
     * and title tints.
     */
    int base_color, current_position;
    Context context;

    ArrayList<ModelImagesList> modelImagesLists = new ArrayList<>();
    AdapterImagesList adapterImagesList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        sessionManager = new SessionManager(context);
        return inflater.inflate(R.layout.flyup_images_layout, container, false);
    }

    /**
     * The arguments must be present, because base_color, position, images_array and desc_array are
     * all read from them before any view is set up.
     */
    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        base_color = getArguments().getInt("base_color");
        current_position = getArguments().getInt("position");
        images_array = getArguments().getStringArray("images_array");
        desc_array = getArguments().getStringArray("desc_array");

        fil_toolbar = (Toolbar) rootView.findViewById(R.id.fil_toolbar);
        Drawable mDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_navigation_back));
        mDrawable.setColorFilter(ContextCompat.getColor(context, base_color), PorterDuff.Mode.SRC_ATOP);
        fil_toolbar.setNavigationIcon(mDrawable);
        fil_toolbar.setTitle(getString(R.string.images));
        fil_toolbar.setTitleTextColor(ContextCompat.getColor(context, base_color));
        fil_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        fil_rv_list = (RecyclerView) rootView.findViewById(R.id.fil_rv_list);

        adapterImagesList = new AdapterImagesList(context, modelImagesLists);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        fil_rv_list.setLayoutManager(layoutManager);
        fil_rv_list.setAdapter(adapterImagesList);


        // Both arrays must be non-null and images_array must be non-empty. Entries are paired by
        // index, so image i gets description i, and three images produce three rows.
        if (images_array != null && desc_array != null && images_array.length > 0) {
            for (int i = 0; i < images_array.length; i++) {
                ModelImagesList singleModelImagesList = new ModelImagesList(images_array[i], desc_array[i]);
                modelImagesLists.add(singleModelImagesList);
            }
            adapterImagesList.notifyItemInserted(modelImagesLists.size() - 1);
        } else {
            SFToast.createErrorToast(context, getString(R.string.failed_get_images));
            // The dismiss is posted to a Handler instead of being called directly, so it runs
            // after onViewCreated has returned.
            new Handler().post(this::dismiss);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The sheet container is looked up by the design library's id inside the show listener,
        // after the dialog's content is in place. Its behavior is then set to expanded so the list
        // opens at full height instead of the collapsed peek height.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(android.support.design.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

}
