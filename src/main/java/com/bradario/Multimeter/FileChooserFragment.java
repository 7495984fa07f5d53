/*
 * Lists CSV files from external storage as clickable entries in a preference screen, letting the
 * user pick one for the calling activity, rename it or delete it. On each resume, addFileToList3
 * rebuilds the list from the storage root and a multimeter/OfflineFiles folder, making one
 * FilePreference per file. Tapping an entry opens a three-item menu whose index is handed to
 * onClickFuncMenu. Picking a file finishes the activity with RESULT_OK and the path in EXTRA_TEXT;
 * any other exit leaves the RESULT_CANCELED set in onCreate.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.bradario.Multimeter.tools.FileUtils;
import com.brinodex.MultimeterBLE.R;

import java.io.File;
import java.io.FilenameFilter;

public class FileChooserFragment extends PreferenceFragment {
    private static final boolean Debug = false;
    private static final String TAG = "FileChooserFragment";

    private static final String KEY_FILE_LIST = "file_list"; // UI

    private PreferenceGroup mFileListGroup;

    /**
     * Debug messages are discarded, since the body is empty.
     */
    private void MSG_DEBUG(String msg) {
    }

    private void MSG_ERROR(String msg) {
        Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MSG_DEBUG("onCreate");
        super.onCreate(savedInstanceState);
        // Set first, so that backing out without choosing reports a cancel to the caller.
        getActivity().setResult(Activity.RESULT_CANCELED);
        addPreferencesFromResource(R.xml.file_chooser);
        getActivity().setTitle(getString(R.string.file_chooser_title));
        // The group that every list builder below fills; it must be found here, before onResume
        // touches it.
        mFileListGroup = (PreferenceGroup) findPreference(KEY_FILE_LIST);
    }
    @Override
    public void onResume() {
        MSG_DEBUG("onResume");
        super.onResume();
        // Clearing first stops entries from doubling each time the fragment resumes.
        mFileListGroup.removeAll();
        addFileToList3();
    }

    @Override
    synchronized public void onPause() {
        MSG_DEBUG("onPause");
        super.onPause();
    }

    @Override
    public void onStart() {
        MSG_DEBUG("onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        MSG_DEBUG("onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MSG_DEBUG("onDestroy");
        super.onDestroy();
    }

    /**
     * The id is the menu index from onPreferenceTreeClick: 0 returns the path, 1 renames, 2
     * deletes with a confirm; 3 returns true doing nothing, and any other id returns false.
     */
    private boolean onClickFuncMenu(FilePreference p, int id) {
        boolean result = true;
        switch (id) {
        case 0: {
            String filePath = p.getFilePath();
            MSG_DEBUG(" 3###, Select File: " + p.getFileName() + " ( " + filePath + " )");
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, filePath);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        break;
        case 1: {
            final EditText et = new EditText(getActivity());
            String re = getResources().getString(R.string.option_menu_rename);
            String yes = getResources().getString(R.string.dialog_ok);
            String no = getResources().getString(R.string.dialog_cancel);
            new AlertDialog.Builder(getActivity())
                .setTitle(re).setView(et)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = et.getText().toString();
                        String oldPath = p.getFilePath();
                        File oldf = new File(oldPath);
                        // The new name always gets ".csv" and stays in the old folder, e.g.
                        // renaming /x/a.csv to "b" gives /x/b.csv.
                        String newPath = oldf.getParent().toString() + "/" + newName + ".csv";
                        if (newName != null){
                            FileUtils.renameFile(oldPath, newPath);
                            // The whole list is rebuilt because the renamed entry's title and path
                            // are now stale.
                            mFileListGroup.removeAll();
                            addFileToList3();
                        }
                    }
                })
                .setNegativeButton(no, null).show();
        }
        break;
        case 2: {
            // Delete file, with confirm dialog
            String msg = getResources().getString(R.string.toast_confirm_delete);
            String ok = getResources().getString(R.string.dialog_ok);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FileUtils.deleteLocalFile(p.getFilePath());
                            // Only this entry is dropped, without a rescan, since no other file
                            // changed.
                            mFileListGroup.removePreference(p);
                        }})
                .create();
            alertDialog.show();
        }
        break;
        case 3: {
            return result;
        }
        default:{
            result = false;
        }
        }
        return result;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        boolean result = true;
        System.err.println("1###onPreferenceTreeClick:"+preference);
        if (preference instanceof FilePreference) {
            final FilePreference p = (FilePreference) preference;

            String open = getResources().getString(R.string.option_menu_open_file);
            String re = getResources().getString(R.string.option_menu_rename);
            String del = getResources().getString(R.string.option_menu_delete);
            // The order here fixes the ids onClickFuncMenu switches on: open is 0, rename 1,
            // delete 2.
            String strings[] = {open, re, del};
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setItems(strings, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.err.println("2###which:"+which);
                        onClickFuncMenu(p, which);
                    }
                })
                .create();
            alertDialog.show();
        } else {
            // Clicks on anything that is not a file entry get the default handling.
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    /**
     * Accepts names ending in a dot plus the given extension, so "csv" matches "log.csv";
     * String.endsWith is case-sensitive, so "LOG.CSV" is not matched.
     */
    class FileNameSelector implements FilenameFilter {
        String extension = ".";
        public FileNameSelector(String fileExtensionNoDot){
            extension += fileExtensionNoDot;
        }
        public boolean accept(File dir, String name) {
            return name.endsWith(extension);
        }
    }

    

    private void addFileToList3(){
        //retrieve real-time data directly from CSV files
        //list the CSV files in the root of the SD card and in the offline folder
        File dir = Environment.getExternalStorageDirectory();
        File temp[];
        boolean isExternalSDcardNoFiles = true;
        boolean isNoOfflineFiles = true;
        // listFiles returns null if the directory cannot be read, which the check below counts as
        // no files.
        temp = dir.listFiles(new FileNameSelector("csv"));
        if (temp != null && temp.length != 0){
            isExternalSDcardNoFiles = false;
        }

        //offline files are under the directory /multimeter/OfflineFiles
        File fDir = new File(dir, "/multimeter/OfflineFiles");
        // Stays null when the folder is missing; isNoOfflineFiles guards every later use.
        File fTemp[] = null;
        if (fDir.exists()){
            //list the files if the directory exists
            fTemp = fDir.listFiles(new FileNameSelector("csv"));
            if (fTemp != null && fTemp.length != 0){
                isNoOfflineFiles = false;
            }
        }

        // A toast is shown only when both places are empty.
        if (isExternalSDcardNoFiles && isNoOfflineFiles){
            String info = getActivity().getResources().getString(R.string.file_chooser_noFiles);
            Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
        } else {
            //CSV files exist in the external SDcard or the offline folder
            //put each file in the list
            if (!isNoOfflineFiles){
                // Offline files are added before the root files.
                for (int i = 0, l = fTemp.length; (i < l); i++) {
                    FilePreference p = new FilePreference(getActivity(), fTemp[i].getName(), fTemp[i].getAbsolutePath());
                    mFileListGroup.addPreference(p);
                }
            }
            if (!isExternalSDcardNoFiles){
                for (int i = 0, l = temp.length; (i < l); i++) {
                    FilePreference p = new FilePreference(getActivity(), temp[i].getName(), temp[i].getAbsolutePath());
                    mFileListGroup.addPreference(p);
                }
            }
        }
    }

    private void addFileToList2(){
        // idx is a shared field and addFile also bumps it, so starting from 0 this adds "file0"
        // and "file2", leaving idx at 4; later calls add nothing since idx is never reset.
        while (idx < 3){
            addFile();
            idx ++;
        }
    }

    int idx = 0;
    private void addFile(){
            // The name comes from idx before it is incremented.
            File f = new File(Environment.getExternalStorageDirectory(), "file" + idx);
            idx++;
            FilePreference p = new FilePreference(getActivity(), f.getName(), f.getPath());
            System.err.println("3$$$$$filePath:" + f.getAbsolutePath());
            mFileListGroup.addPreference(p);
    }
    private void addFileToList(){
        MSG_DEBUG("addFileToList");
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] cols = new String[] { MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE };
        // MEDIA_TYPE 0 selects non-media entries, and LIKE '%.csv' keeps paths ending in .csv.
        String sel = MediaStore.Files.FileColumns.MEDIA_TYPE + " = 0"
            + " AND " + MediaStore.Files.FileColumns.DATA + " LIKE '%.csv'";
        Cursor c = getActivity().getContentResolver().query(uri, cols, sel, null, null);
        // A null cursor is logged and reported with the same no-files toast used elsewhere.
        if (c == null) {
            MSG_ERROR("Cursor of addFileToList is null");
            String info = getActivity().getResources().getString(R.string.file_chooser_noFiles);
            Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
        } else {
            if (c.moveToFirst()) {
                int dataIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                int titleIndex = c.getColumnIndex(MediaStore.Files.FileColumns.TITLE);
                while (!c.isAfterLast()) {
                    String path = c.getString(dataIndex);
                    String title = c.getString(titleIndex);
                    MSG_DEBUG("Add file to list, CSV File: " + title + ".csv" + ", Path: " + path);
                    // The displayed name is the MediaStore title plus ".csv", not the name taken
                    // from the path.
                    FilePreference p = new FilePreference(getActivity(), title + ".csv", path);
                    mFileListGroup.addPreference(p);
                    c.moveToNext();
                }
            }
            // The cursor is closed whether or not it had rows.
            c.close();
        }
    }
}
