/*
 * Runs a three-step wizard for adding an item: the first fragment gathers text fields, the second
 * images, the third a zip file, each added on top of the last in one container. The toolbar's menu
 * item forwards to whichever step is visible and reads "Upload" only on the third. The fragments
 * call back into openNextPage, openFileUpload and startUploading, which keep their values in
 * activity fields; after confirmation, uploadItem stores everything as a pending row in the local
 * database and re-arms ItemAlarmReceiver's alarm rather than sending anything from here.
 */
package com.quanoren.empe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.quanoren.empe.database.DataBaseHandler;
import com.quanoren.empe.fragments.FragmentAdd1Item;
import com.quanoren.empe.fragments.FragmentAdd2Item;
import com.quanoren.empe.fragments.FragmentAdd3Item;
import com.quanoren.empe.helpers.KeyboardOperation;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.SFDialogCallback;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.models.ModelPendingUploads;
import com.quanoren.empe.receivers.ItemAlarmReceiver;

import java.util.ArrayList;

public class ActivityAddItem extends AppCompatActivity implements FragmentAdd1Item.FragmentAdd1CallBack,
        FragmentAdd2Item.FragmentAdd2CallBack, FragmentAdd3Item.FragmentAdd3CallBack {

    /**
     * Request code for the file picker whose result goes to step three; the image picker result
     * uses 2000.
     */
    static int PICK_FILE_REQUEST_CODE = 100;

    Context context;

    String user_id;
    String category, title, desc, credit, credit_link, video, item_type, item_version;

    Toolbar toolbar;

    FragmentAdd1Item fragmentAdd1Item;
    FragmentAdd2Item fragmentAdd2Item;
    FragmentAdd3Item fragmentAdd3Item;

    /**
     * True only while step three is showing; drives the menu title in refreshOptionsMenu.
     */
    boolean isLastFragment = false;

    MenuItem menuItem;

    ArrayList<String> images;
    String zipPath;

    DataBaseHandler dataBaseHandler;

    ItemAlarmReceiver itemAlarmReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item_conainer);
        context = this;

        dataBaseHandler = new DataBaseHandler(context);

        itemAlarmReceiver = new ItemAlarmReceiver();

        toolbar = (Toolbar) findViewById(R.id.aaicl_toolbar);
        toolbar.setTitle("Add New");
        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardOperation.hideKeyboard(context);
                onBackPressed();
            }
        });

        toolbar.inflateMenu(R.menu.menu_add_next);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (menuItem.getItemId() == R.id.ma_menu_next) {
                    KeyboardOperation.hideKeyboard(context);
                    // Steps are added, not replaced, so earlier fragments can still report
                    // visible; checking from step three down picks the top one.
                    if (fragmentAdd3Item != null && fragmentAdd3Item.isVisible()) {
                        fragmentAdd3Item.onUploadClicked();
                    } else if (fragmentAdd2Item != null && fragmentAdd2Item.isVisible()) {
                        fragmentAdd2Item.onNextClicked();
                    } else if (fragmentAdd1Item != null && fragmentAdd1Item.isVisible()) {
                        fragmentAdd1Item.checkAllValidations();
                    }
                    return true;
                } else return false;
            }
        });

        // Looked up after inflateMenu and before any refreshOptionsMenu call, which depends on it.
        menuItem = toolbar.getMenu().findItem(R.id.ma_menu_next);

        // Read from the launching intent and later stored with the pending upload.
        user_id = getIntent().getStringExtra("user_id");

        fragmentAdd1Item = new FragmentAdd1Item();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Step one is not put on the back stack, so back from it finishes the activity.
        fragmentTransaction.add(R.id.aaicl_fl_container, fragmentAdd1Item, "fragmentAdd1Item");
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back from step three or two always lands on a step that is not the last, so the title
        // returns to "Next" before super pops the back stack.
        if (fragmentAdd3Item != null && fragmentAdd3Item.isVisible()) {
            isLastFragment = false;
        } else if (fragmentAdd2Item != null && fragmentAdd2Item.isVisible()) {
            isLastFragment = false;
        }
        refreshOptionsMenu();

        super.onBackPressed();
    }

    public void refreshOptionsMenu() {
        if (isLastFragment)
            menuItem.setTitle("Upload");
        else
            menuItem.setTitle("Next");
    }

    @Override
    public void openNextPage(String category, String title, String desc, String credit, String credit_link, String video, String item_type, String item_version) {
        this.category = category;
        this.title = title;
        this.desc = desc;
        this.credit = credit;
        this.credit_link = credit_link;
        this.video = video;
        this.item_type = item_type;
        this.item_version = item_version;

        fragmentAdd2Item = new FragmentAdd2Item();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.aaicl_fl_container, fragmentAdd2Item, "fragmentAdd2Item");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image picks come back under "images" and are passed on only while step two is still
        // added.
        if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> selectedImages = data.getStringArrayListExtra("images");

            for (int i = 0; i < selectedImages.size(); i++) {
                Logger.log(selectedImages.get(i));
            }

            if (fragmentAdd2Item != null && fragmentAdd2Item.isAdded()) {
                fragmentAdd2Item.onImagesSelected(selectedImages);
            }
        } else if (resultCode == RESULT_OK && requestCode == PICK_FILE_REQUEST_CODE && data != null) {
            if (fragmentAdd3Item != null && fragmentAdd3Item.isAdded())
                fragmentAdd3Item.onFileSelected(data.getStringExtra("result_file_path"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage permission is asked for by FragmentAdd3Item through this activity
        if (fragmentAdd3Item != null && fragmentAdd3Item.isAdded())
            fragmentAdd3Item.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void openFileUpload(ArrayList<String> selected_images) {
        this.images = selected_images;
        isLastFragment = true;
        refreshOptionsMenu();

        fragmentAdd3Item = new FragmentAdd3Item();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.aaicl_fl_container, fragmentAdd3Item, "fragmentAdd3Item");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void startUploading(String file_path) {
        this.zipPath = file_path;
        SFDialogCallback.showDialog(context,
                getString(R.string.add_title),
                getString(R.string.add_content),
                getString(R.string.positive_button),
                getString(R.string.negative_button),
                R.color.app_primary, new SFDialogCallback.SFColoredCallbackDialogsIFace() {
                    @Override
                    public void onPositiveButtonClicked() {
                        uploadItem();
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
    }

    public void uploadItem() {
        // Joins the image paths with commas, e.g. ["a.jpg", "b.jpg"] gives "a.jpg,b.jpg"; an empty
        // list gives an empty string.
        String images_string = "";

        for (int i = 0; i < images.size(); i++) {
            if (i == 0)
                images_string = images.get(i);
            else
                images_string += "," + images.get(i);
        }

        ModelPendingUploads modelPendingUploads = new ModelPendingUploads(user_id, title, category, desc, credit,
                credit_link, video, item_type, item_version, zipPath, images_string, "0");
        dataBaseHandler.addInfo(modelPendingUploads);

        // Any existing alarm is cancelled before it is set again.
        itemAlarmReceiver.cancelAlarm(context);
        itemAlarmReceiver.setAlarm(context);

        SFToast.createInfoToast(context, "Thank you for adding item. It will be available after reviewing.");

        finish();
    }
}
