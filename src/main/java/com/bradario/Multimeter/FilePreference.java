/*
 * Shows one file as a non-persistent preference row titled with its name and keeps its name and
 * path for the chooser to read back. On SDK versions above 10 it also sets an icon, chosen from
 * the path.
 */
package com.bradario.Multimeter;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;

import com.brinodex.MultimeterBLE.R;

public class FilePreference extends Preference {
    private String mFileName;
    private String mFilePath;

    public FilePreference(Context context, String fileName, String filePath) {
        super(context);
        mFileName = fileName;
        mFilePath = filePath;

        // Icons are set only on SDK versions above 10; older versions show none.
        if (android.os.Build.VERSION.SDK_INT > 10) {
            int ResId = R.drawable.ic_storage_phone;
            // Paths under these removable-card prefixes get the SD card icon; all others keep the
            // phone storage icon.
            if(mFilePath.startsWith("/mnt/sdcard/external_SD/")
                    || mFilePath.startsWith("/mnt/sdcard/sdcard2")
                    || mFilePath.startsWith("/storage/sdcard1")){
                ResId = R.drawable.ic_storage_sdcard;
            }
            setIcon(context.getResources().getDrawable(ResId));
        }
        setTitle(mFileName);
        setSummary(null);
        // Entries are built from the file system each time, so nothing is saved to shared
        // preferences.
        setPersistent(false);
        notifyHierarchyChanged();
    }

    public String getFilePath(){
        return mFilePath;
    }
    public String getFileName(){
        return mFileName;
    }
}
