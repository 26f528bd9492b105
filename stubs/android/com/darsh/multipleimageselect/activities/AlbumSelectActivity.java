/* Stand-in for darsh's MultipleImageSelect picker (not served to this build): lists the image files on
   external storage, lets the user check up to the "limit" extra and returns their paths as "images". */
package com.darsh.multipleimageselect.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AlbumSelectActivity extends Activity {

    public ListView asa_lv_images;
    public Button asa_btn_done;

    private ArrayList<File> image_files = new ArrayList<>();
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select images");
        limit = getIntent().getIntExtra("limit", 10);

        // The library reads its albums from the media store; this stub walks the external storage
        // tree itself and shows one flat list of files.
        File root = Environment.getExternalStorageDirectory();
        findImages(root);
        Collections.sort(image_files);

        ArrayList<String> names = new ArrayList<>();
        String rootPath = root.getAbsolutePath();
        for (File file : image_files) {
            String path = file.getAbsolutePath();
            names.add(path.startsWith(rootPath + "/") ? path.substring(rootPath.length() + 1) : path);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        asa_lv_images = new ListView(this);
        asa_lv_images.setId(View.generateViewId());
        asa_lv_images.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        asa_lv_images.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice, names));
        asa_lv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (asa_lv_images.isItemChecked(position) && asa_lv_images.getCheckedItemCount() > limit) {
                    asa_lv_images.setItemChecked(position, false);
                    Toast.makeText(AlbumSelectActivity.this, "You can select up to " + limit + " images",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        layout.addView(asa_lv_images, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        asa_btn_done = new Button(this);
        asa_btn_done.setId(View.generateViewId());
        asa_btn_done.setText("Done");
        asa_btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> images = new ArrayList<>();
                SparseBooleanArray checked = asa_lv_images.getCheckedItemPositions();
                for (int i = 0; i < image_files.size(); i++) {
                    if (checked != null && checked.get(i)) {
                        images.add(image_files.get(i).getAbsolutePath());
                    }
                }
                Intent data = new Intent();
                // Paths go back here as a list of strings, whereas the library returns its own
                // parcelable image objects under this key.
                data.putStringArrayListExtra("images", images);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(asa_btn_done, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    // walks the folder tree and keeps the image files
    private void findImages(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findImages(file);
            } else {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".gif")) {
                    image_files.add(file);
                }
            }
        }
    }
}
