/*
 * Third page of the add-item form: the user picks one .zip, .js, .png or .modpkg file to upload.
 * The upload button first checks for storage read and write permissions and asks for them under
 * request code 1 when they are missing; onRequestPermissionsResult opens the picker only if every
 * permission was granted. The picker runs against the host activity with PICK_FILE_REQUEST_CODE.
 * The chosen path comes in through onFileSelected, and onUploadClicked passes it to the host
 * through FragmentAdd3CallBack.
 */
package com.quanoren.empe.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanoren.empe.R;
import com.quanoren.empe.helpers.PermissionHelper;
import com.quanoren.empe.helpers.SFToast;
import com.nbsp.materialfilepicker.MaterialFilePicker;

import java.util.regex.Pattern;

public class FragmentAdd3Item extends Fragment {
    FragmentAdd3CallBack mCallBack;
    //permanent objects
    Context context;
    /**
     * Request code given to the file picker; its result is delivered to the host activity because
     * the picker is built with that activity.
     */
    static int PICK_FILE_REQUEST_CODE = 100;


    //UI elements
    LinearLayout fa3l_ll_msg;
    TextView fa3l_tv_zip;
    FloatingActionButton fa3l_fab_upload;

    //data
    String selectedFilePath = "";
    

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallBack = (FragmentAdd3CallBack) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentAdd3CallBack");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add3_layout, container, false);
        context = getActivity();
        fa3l_ll_msg = (LinearLayout) rootView.findViewById(R.id.fa3l_ll_msg);
        fa3l_tv_zip = (TextView) rootView.findViewById(R.id.fa3l_tv_zip);
        fa3l_fab_upload = (FloatingActionButton) rootView.findViewById(R.id.fa3l_fab_upload);
        fa3l_fab_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkForStoragePermission();
            }
        });

        return rootView;
    }

    void checkForStoragePermission() {
        if (PermissionHelper.hasPermissionToAccess(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //Pick a file from storage

            startFileChooser();

        } else {
            // Request code 1 here is the one matched by the case in onRequestPermissionsResult.
            PermissionHelper.requestPermissions(((Activity) context), "This let's app to store and access information on your phone and it's SD card.", 1, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    //On permission result callback
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                boolean hasUserDeniedAnyOnePermission;
                // When the request is cancelled, grantResults is empty and nothing happens: no
                // toast and no picker.
                if (grantResults.length > 0) {
                    hasUserDeniedAnyOnePermission = false;
                    {
                        // A single non-granted result is enough to show the error toast instead of
                        // opening the picker.
                        for (int permissionResult : grantResults) {
                            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                                hasUserDeniedAnyOnePermission = true;
                                break;
                            }
                        }

                    }
                    if (hasUserDeniedAnyOnePermission) {
                        SFToast.createErrorToast(context, "It looks like you turned off permissions required for this feature to work.");
                    } else {
                        startFileChooser();
                    }


                }
                break;
            }
        }
    }

    private void startFileChooser() {
        new MaterialFilePicker()
                .withActivity(getActivity())
                .withRequestCode(PICK_FILE_REQUEST_CODE)
                .withFilter(Pattern.compile(".*\\.(zip|js|png|modpkg)$"))
                .withFilterDirectories(false) // Directories are not filtered
                .withHiddenFiles(false) // Hide hidden files and folders
                .start();
    }

    //interface between this activity and fragment CallBacks

    public interface FragmentAdd3CallBack {
        void startUploading(String selectedFilePath);
    }


    public void onUploadClicked() {
        // Nothing is uploaded until a file has been chosen.
        if (selectedFilePath.isEmpty()) {
            SFToast.createErrorToast(context, "Please select .zip|.js|.png|.modpkg file");
        } else {

            //uploading is done by the host activity
            mCallBack.startUploading(selectedFilePath);
        }

    }

    public void onFileSelected(String filePath) {
        selectedFilePath = filePath;
        // Only the part after the last slash is shown: "/sdcard/maps/world.zip" displays as
        // "world.zip". A path with no slash gives lastIndexOf -1, so the whole string is shown.
        fa3l_tv_zip.setText(filePath.substring(filePath.lastIndexOf("/") + 1));

    }
}
