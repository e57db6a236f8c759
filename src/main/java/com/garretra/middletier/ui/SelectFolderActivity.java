/*
 * Keeps currentFolder and a list of its child folders that matches the list view: showFolder
 * rebuilds both, along with the path text and the up button's state, and every move (start, list
 * tap, up) goes through it. List positions index folders directly, because the adapter receives
 * the names in the same sorted order. The select button reads currentFolder when clicked, so the
 * folder on screen is the one returned.
 */
package com.garretra.middletier.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.timestampcamera.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Folder picker. Opens at the current photo folder, goes up and into folders, and returns the
 * chosen folder's absolute path in the "selectedDirectory" extra with RESULT_OK. Back cancels.
 */
public class SelectFolderActivity extends AppCompatActivity {
    private File currentFolder;
    private final ArrayList<File> folders = new ArrayList<File>();
    private ArrayAdapter<String> folderAdapter;
    private TextView folderText;
    private Button upButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);

        folderText = (TextView) findViewById(R.id.textViewCurrentFolder);
        upButton = (Button) findViewById(R.id.buttonFolderUp);
        ListView folderList = (ListView) findViewById(R.id.listViewFolders);

        folderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(folders.get(position));
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up is disabled at a root, so getParentFile is not null whenever this runs.
                showFolder(currentFolder.getParentFile());
            }
        });

        findViewById(R.id.buttonSelectFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // currentFolder is always absolute here: the start folder is made absolute, and
                // both parents and listFiles children of an absolute File stay absolute.
                result.putExtra("selectedDirectory", currentFolder.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // A photo folder that doesn't exist yet opens at its nearest existing parent.
        File folder = new File(CameraSettings.getPhotoDirectory()).getAbsoluteFile();
        // If only /storage/DCIM exists, a photo folder of /storage/DCIM/New opens at
        // /storage/DCIM; the loop stops at the root, whose parent is null.
        while (!folder.isDirectory() && folder.getParentFile() != null) {
            folder = folder.getParentFile();
        }
        showFolder(folder);
    }

    /**
     * Shows the folder's path and lists its folders by name; hidden ones are left out.
     */
    private void showFolder(File folder) {
        currentFolder = folder;
        folderText.setText(folder.getAbsolutePath());
        // At the filesystem root getParentFile is null, so Up is disabled there.
        upButton.setEnabled(folder.getParentFile() != null);

        folders.clear();
        // listFiles returns null when the folder cannot be read, which leaves the list empty.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    folders.add(child);
                }
            }
        }
        // Case-insensitive, so "camera" sorts next to "Camera" instead of after every capitalised
        // name.
        Collections.sort(folders, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        // The adapter is cleared and refilled from the sorted list; ArrayAdapter tells the
        // ListView about each change.
        folderAdapter.clear();
        for (File child : folders) {
            folderAdapter.add(child.getName());
        }
    }
}
