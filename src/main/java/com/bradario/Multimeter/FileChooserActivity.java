/*
 * Preference screen that lets the user pick a file and returns its path to the caller. On API
 * levels above 10 it shows a layout; on 10 and below it builds the screen from a preference XML
 * and rebuilds the file group on each resume. Clicking a FilePreference returns its path with
 * RESULT_OK and closes the screen.
 */
package com.bradario.Multimeter;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.WindowManager;

import com.brinodex.MultimeterBLE.R;

public final class FileChooserActivity extends PreferenceActivity {
	private static final String TAG = "FileChooserActivity";
	private static final boolean Debug = false;
	
	private static final String KEY_FILE_LIST = "file_list";

	private PreferenceGroup mFileListGroup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MSG_DEBUG("onCreate, Build Version: "+Build.VERSION.SDK_INT);
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		if(Build.VERSION.SDK_INT>10){
			setContentView(R.layout.multimeter_file_chooser_activity);
		}
		else{
			addPreferencesFromResource(R.xml.file_chooser);
			
			setTitle(getString(R.string.file_chooser_title));
			// Sets CANCELED as the result up front, so leaving with Back reports no selection.
			setResult(RESULT_CANCELED);
			
			mFileListGroup = (PreferenceGroup)findPreference(KEY_FILE_LIST);
	
		}
	}

	@Override
	public void onResume() {
		MSG_DEBUG("onResume");
		super.onResume();
		// mFileListGroup is assigned only in onCreate's SDK 10-or-lower branch, so it may be used
		// only under the same test.
		if(Build.VERSION.SDK_INT<=10){
			mFileListGroup.removeAll();
			addFileToList();
		}
	}
	
	
	@Override
	public void onPause() {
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
	
	private void addFileToList(){
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		if (preference instanceof FilePreference){
			FilePreference fp = (FilePreference)preference;
			String fn = fp.getFilePath();
			MSG_DEBUG("onPreferenceTreeClick, Select File: " + fp.getFileName() + " ( " + fn + " )");
			Intent intent = new Intent();
			// The chosen file's full path goes back in the EXTRA_TEXT extra.
			intent.putExtra(Intent.EXTRA_TEXT, fn);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		// Any other preference click gets the default handling and leaves the result unchanged.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	private void MSG_DEBUG(String msg){
		if(Debug) Log.d(TAG, "[ Multimeter ][ " + TAG + " ] $$$:: " + msg);
	}
	private void MSG_ERROR(String msg){
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}
}
