/*
 * Shows the multimeter settings screen in fullscreen landscape and keeps its values in the private
 * "preference_persist" store. On API 10 and below it inflates the preference list itself, fills
 * each summary or checkbox from stored values with fixed defaults, and registers itself as the
 * change listener. On newer versions it only sets a layout. Edits reach onPreferenceChange for the
 * limit and interval fields and onPreferenceTreeClick for the fill-mode checkbox, and both rewrite
 * all six stored keys in one commit, copying the keys they did not change from the store.
 */
package com.bradario.Multimeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.WindowManager;

import com.bradario.Multimeter.control.SetControl;
import com.brinodex.MultimeterBLE.R;

public class MultimeterSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "MultimeterSettingActivity";

	/**
	 * Gates MSG_DEBUG output; while false, debug messages are never logged, but MSG_ERROR always
	 * logs.
	 */
	private static final boolean Debug = false;
	/**
	 * Keys of preferences in the XML resource, used with findPreference; they differ from the keys
	 * used in the preference_persist store.
	 */
	private static final String FILL_MODE_KEY = "fillmode_key";
	private static final String HI_LIMIT_KEY = "hi_limit_key";
	private static final String LOW_LIMIT_KEY = "low_limit_key";
	private static final String SAMPLING_INTERVAL_KEY = "sampling_interval_key";
	private static final String RECORD_NUM_KEY = "record_number_key";


	private CheckBoxPreference mFillModePreference;
	private EditTextPreference mHiLimitPreference = null;
	private EditTextPreference mLowLimitPreference = null;
	private Preference mSamplingIntervalPreference = null;
	private Preference mRecordNumPreference = null;
	/**
	 * Not assigned in this class, so onPreferenceTreeClick falls back to the stored record_on
	 * value.
	 */
	private CheckBoxPreference mOnRecordPreference;
	
	static void MSG_DEBUG(String message){
		if(Debug){
			Log.d(TAG, "( Multimeter ) ( MultimeterSettingActivity ) :: " + message);
		}
	}

	static void MSG_ERROR(String message){
		Log.e(TAG, "[ Multimeter ][ MultimeterSettingActivity ] :: Error :: " + message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MSG_DEBUG("onCreate, Build Version: " + Build.VERSION.SDK_INT);
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		// Above API 10 the screen comes from a layout; only the older branch below fills the
		// preference fields.
		if(Build.VERSION.SDK_INT > 10){
			setContentView(R.layout.multimeter_setting_activity);
		}else{
			addPreferencesFromResource(R.xml.multimeter_setting);
			
			SharedPreferences sharedPreferences = getSharedPreferences("preference_persist", Context.MODE_PRIVATE);
			// Defaults apply when a key was never written: 22000 and -22000 for the limits, 500
			// for the interval, fill off and 60 for the record number.
			String Id = sharedPreferences.getString("_id", "0");
			String HiLimit = "" + sharedPreferences.getInt("hi_limit", 22000);
			String LowLimit = "" + sharedPreferences.getInt("low_limit", -22000);
			String SamplingInterval = "" + sharedPreferences.getInt("sampling_interval", 500);
			boolean FillMode = sharedPreferences.getBoolean("fill_mode", false);
			int RecMinute = sharedPreferences.getInt("record_number", 60);
			MSG_DEBUG("Multimete Setting, Id: " + Id + ", HiLimit: " + HiLimit + ", LowLimit: " + LowLimit + ", SamplingInterval: " + SamplingInterval + ", Fill: " + FillMode + ", RecNum: " + RecMinute);
			
			// Each lookup is null-checked, so a key missing from the XML leaves that field null
			// and its setup is skipped.
			mHiLimitPreference = (EditTextPreference) findPreference(HI_LIMIT_KEY);
			if (mHiLimitPreference != null) {
				mHiLimitPreference.setSummary(HiLimit);
				mHiLimitPreference.setOnPreferenceChangeListener(this);
			}
			mLowLimitPreference = (EditTextPreference) findPreference(LOW_LIMIT_KEY);
			if (mLowLimitPreference != null) {
				mLowLimitPreference.setSummary(LowLimit);
				mLowLimitPreference.setOnPreferenceChangeListener(this);
			}
			mSamplingIntervalPreference = findPreference(SAMPLING_INTERVAL_KEY);
			if (mSamplingIntervalPreference != null) {
				mSamplingIntervalPreference.setSummary(SamplingInterval);
				mSamplingIntervalPreference.setOnPreferenceChangeListener(this);
			}
			mFillModePreference = (CheckBoxPreference) findPreference(FILL_MODE_KEY);
			if (mFillModePreference != null) {
				mFillModePreference.setChecked(FillMode);
				mFillModePreference.setOnPreferenceChangeListener(this);
			}
			mRecordNumPreference = findPreference(RECORD_NUM_KEY);
			if (mRecordNumPreference != null) {
				// No change listener is set here, so this summary only shows the stored value as
				// formatted by SetControl.
				mRecordNumPreference.setSummary(SetControl.getPeriodSummary(RecMinute));
			}
		}
	}

	@Override
	public void onResume() {
		MSG_DEBUG("onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		MSG_DEBUG("onPause");
		super.onPause();
	}
	
	@Override
	public void onStart(){
		MSG_DEBUG("onStart");
		super.onStart();
	}
	
	@Override
	public void onStop(){
		MSG_DEBUG("onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		MSG_DEBUG("onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
		// Fill mode has no branch in onPreferenceChange, so this click handler is where it gets
		// saved; isChecked is read as the state after the click.
		if(preference == mFillModePreference){
			MSG_DEBUG("onPreferenceTreeClick, New Fill Mode: " + mFillModePreference.isChecked());
			SharedPreferences sharedPreferences = getSharedPreferences("preference_persist", Context.MODE_PRIVATE);
			
			int HiLimit = sharedPreferences.getInt("hi_limit", 22000);
			int LowLimit = sharedPreferences.getInt("low_limit", -22000);
			int SamplingInterval = sharedPreferences.getInt("sampling_interval", 500);
			boolean FillMode = mFillModePreference.isChecked();
			boolean OnPeriod = mOnRecordPreference != null ? mOnRecordPreference.isChecked()
					: sharedPreferences.getBoolean("record_on", false);
			int RecNumber = sharedPreferences.getInt("record_number", 60);
			// All six keys are written back although only fill_mode changes, so a key never stored
			// before gets its default written, e.g. hi_limit becomes 22000.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("hi_limit", HiLimit);
			editor.putInt("low_limit", LowLimit);
			editor.putInt("sampling_interval", SamplingInterval);
			editor.putBoolean("fill_mode", FillMode);
			editor.putBoolean("record_on", OnPeriod);
			editor.putInt("record_number", RecNumber);
			// commit writes synchronously on the UI thread and its boolean result is ignored.
			editor.commit();			
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange (Preference preference, Object newValue){
		boolean bChanged = false;
		// For the EditText fields newValue is the typed string.
		String value = newValue.toString();
		SharedPreferences sharedPreferences = getSharedPreferences("preference_persist", Context.MODE_PRIVATE);
		
		int HiLimit = sharedPreferences.getInt("hi_limit", 22000);
		int LowLimit = sharedPreferences.getInt("low_limit", -22000);
		int SamplingInterval = sharedPreferences.getInt("sampling_interval", 500);
		boolean FillMode = sharedPreferences.getBoolean("fill_mode", false);
		boolean OnPeriod = sharedPreferences.getBoolean("record_on", false);
		int RecMinute = sharedPreferences.getInt("record_number", 60);
		// Only the branch matching the changed preference replaces its value; the other five keep
		// what was stored.
		if(preference == mHiLimitPreference){
			if(value != null && value.length() > 0){
				MSG_DEBUG("onPreferenceChange, New Hi Limit: " + value);
				try{
					// Integer.valueOf throws NumberFormatException on text like "12a" or on a
					// number past the int range such as "3000000000"; the catch leaves bChanged
					// false, so neither the summary nor the store changes.
					HiLimit = Integer.valueOf(value);
					mHiLimitPreference.setSummary(value);
					bChanged = true;
				}catch(Exception e){
				}
			}
		}else if(preference == mLowLimitPreference){
			if(value != null && value.length() > 0){
				MSG_DEBUG("onPreferenceChange, New Low Limit: " + value);
				try{
					LowLimit = Integer.valueOf(value);
					mLowLimitPreference.setSummary(value);
					bChanged = true;
				}catch(Exception e){
				}
			}
		}else if(preference == mSamplingIntervalPreference){
			if(value != null && value.length() > 0){
				MSG_DEBUG("onPreferenceChange, New Sampling Interval: " + value);
				try{
					SamplingInterval = Integer.valueOf(value);
					mSamplingIntervalPreference.setSummary(value);
					bChanged = true;
				}catch(Exception e){
				}
			}
		}else if(preference == mRecordNumPreference){
			if(value != null && value.length() > 0){
				MSG_DEBUG("onPreferenceChange, New Rec Number: " + value);
				try{
					RecMinute = (Integer) newValue;
					mRecordNumPreference.setSummary(value);
					bChanged = true;
				}catch(Exception e){
				}
			}
		}
		// Writes happen only when a branch succeeded; e.g. entering "1500" for the high limit
		// stores hi_limit 1500 and rewrites the other keys unchanged.
		if(bChanged){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("hi_limit", HiLimit);
			editor.putInt("low_limit", LowLimit);
			editor.putInt("sampling_interval", SamplingInterval);
			editor.putBoolean("fill_mode", FillMode);
			editor.putBoolean("record_on", OnPeriod);
			editor.putInt("record_number", RecMinute);
			editor.commit();
		}
		// Returning true lets the framework accept the value even when parsing failed and nothing
		// was stored here.
		return true;
	}
}
