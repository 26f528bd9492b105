/* Stand-in for nbsp's MaterialFilePicker activity (not served to this build): browses the folders of
   external storage, shows the files whose name matches the filter, returns the tapped one as
   "result_file_path". */
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {

    public static final String ARG_FILTER = "arg_filter";
    public static final String ARG_FILTER_DIRECTORIES = "arg_filter_directories";
    public static final String ARG_HIDDEN_FILES = "arg_show_hidden";
    public static final String RESULT_FILE_PATH = "result_file_path";

    public ListView fpa_lv_files;

    private Pattern filter;
    private boolean filter_directories;
    private boolean hidden_files;
    private File start_dir;
    private File current_dir;
    private ArrayList<File> entries = new ArrayList<>();   // null stands for ".."
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter arrives here as a regex string, whereas the library's activity reads a
        // serialized filter object under this key.
        String regex = getIntent().getStringExtra(ARG_FILTER);
        filter = regex != null ? Pattern.compile(regex) : null;
        filter_directories = getIntent().getBooleanExtra(ARG_FILTER_DIRECTORIES, true);
        hidden_files = getIntent().getBooleanExtra(ARG_HIDDEN_FILES, false);

        fpa_lv_files = new ListView(this);
        fpa_lv_files.setId(View.generateViewId());
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        fpa_lv_files.setAdapter(adapter);
        fpa_lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file == null) {
                    showFolder(current_dir.getParentFile());
                } else if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    Intent data = new Intent();
                    data.putExtra(RESULT_FILE_PATH, file.getAbsolutePath());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        setContentView(fpa_lv_files);

        start_dir = Environment.getExternalStorageDirectory();
        showFolder(start_dir);
    }

    @Override
    public void onBackPressed() {
        if (!current_dir.equals(start_dir)) {
            showFolder(current_dir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    private void showFolder(File dir) {
        current_dir = dir;
        setTitle(dir.getAbsolutePath());

        ArrayList<File> shown = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (!hidden_files && name.startsWith(".")) {
                    continue;
                }
                boolean matches = filter == null || filter.matcher(name).matches();
                if (file.isDirectory() ? (!filter_directories || matches) : matches) {
                    shown.add(file);
                }
            }
        }
        // Folders and files are sorted together by name here, while the library lists folders
        // ahead of files.
        Collections.sort(shown, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        entries.clear();
        adapter.clear();
        if (!dir.equals(start_dir)) {
            entries.add(null);
            adapter.add("..");
        }
        for (File file : shown) {
            entries.add(file);
            adapter.add(file.getName());
        }
        adapter.notifyDataSetChanged();
    }
}
