/*
 * Builds the multimeter settings from the same XML resource and private "preference_persist"
 * store, adding a record-on switch that starts or stops CPeriodService. onCreate reads the stored
 * values with fixed defaults and shows them as summaries. Clicking the sampling-interval or period
 * entry opens a picker dialog whose callback calls onPreferenceChange directly. That method reads
 * the chosen number back from the dialog, updates the summary and rewrites all six stored keys in
 * one commit. Toggling record-on or picking a zero period enables or disables the period entry and
 * starts, stops or restarts the service with the period in minutes from SetControl.
 */
package com.bradario.Multimeter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.TimePicker;

import com.bradario.Multimeter.control.SetControl;
import com.bradario.Multimeter.service.CPeriodService;
import com.bradario.Multimeter.tools.widgets.CMinSecPickDialog;
import com.bradario.Multimeter.tools.widgets.CTimePickDialog;
import com.brinodex.MultimeterBLE.R;

public class MultimeterSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "MultimeterSettingFragment";

	private static final boolean Debug = false;
	private static final String FILL_MODE_KEY = "fillmode_key";
	private static final String HI_LIMIT_KEY = "hi_limit_key";
	private static final String LOW_LIMIT_KEY = "low_limit_key";
	private static final String SAMPLING_INTERVAL_KEY = "sampling_interval_key";
	private static final String RECORD_NUM_KEY = "record_number_key";
	/**
	 * Key of the record-on checkbox, present only in this class.
	 */
	private static final String RECORD_ON_KEY = "record_on_key";


	private CheckBoxPreference mFillModePreference;
	private EditTextPreference mHiLimitPreference = null;
	private EditTextPreference mLowLimitPreference = null;
	private Preference mSamplingIntervalPreference = null;
	private Preference mRecordNumPreference = null;
	private CheckBoxPreference mOnRecordPreference;


	/**
	 * Set from getActivity in onCreate and used later by the dialogs, SetControl calls and service
	 * start and stop.
	 */
	private Context mContext;
	/**
	 * Rebuilt on each click of the matching preference and kept so onPreferenceChange can read the
	 * picked value; null until the first click.
	 */
	private CMinSecPickDialog intervalDialog;
	private CTimePickDialog periodDialog;
	
	static void MSG_DEBUG(String message){
		if(Debug){
			Log.d(TAG, "( Multimeter ) ( MultimeterSettingFragment ) :: " + message);
		}
	}

	static void MSG_ERROR(String message){
		Log.e(TAG, "[ Multimeter ][ MultimeterSettingFragment ] :: Error :: " + message);
	}

	@Override
	public void onCreate(Bundle savedState) {
		MSG_DEBUG("onCreate");
		super.onCreate(savedState);
		mContext = getActivity();
		
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference_persist",
				Context.MODE_PRIVATE);
		String Id = sharedPreferences.getString("_id", "0");
		int hiLimit = sharedPreferences.getInt("hi_limit", 22000);
		int lowLimit = sharedPreferences.getInt("low_limit", -22000);
		int samplingInterval = sharedPreferences.getInt("sampling_interval", 500);
		boolean fillMode = sharedPreferences.getBoolean("fill_mode", false);
		boolean onPeriod = sharedPreferences.getBoolean("record_on", false);
		int period = sharedPreferences.getInt("record_number", 60);
		MSG_DEBUG("Multimete Setting, Id: " + Id + ", HiLimit: " + hiLimit + ", LowLimit: "
				+ lowLimit + ", SamplingInterval: " + samplingInterval + ", Fill: " + fillMode + ", RecNum: "
				+ period);
		// The preferences below are used without null checks, so every key must exist in this
		// resource or onCreate throws NullPointerException.
		addPreferencesFromResource(R.xml.multimeter_setting);

		mHiLimitPreference = (EditTextPreference) findPreference(HI_LIMIT_KEY);
		mHiLimitPreference.setSummary("" + hiLimit);
		mHiLimitPreference.setOnPreferenceChangeListener(this);
		mLowLimitPreference = (EditTextPreference) findPreference(LOW_LIMIT_KEY);
		mLowLimitPreference.setSummary("" + lowLimit);
		mLowLimitPreference.setOnPreferenceChangeListener(this);

		mSamplingIntervalPreference = findPreference(SAMPLING_INTERVAL_KEY);
		// The summary is formatted by SetControl rather than shown as the raw stored number.
		mSamplingIntervalPreference.setSummary(SetControl.getSampSummary(mContext, samplingInterval));
		mSamplingIntervalPreference.setOnPreferenceChangeListener(this);

		mFillModePreference = (CheckBoxPreference) findPreference(FILL_MODE_KEY);
		mFillModePreference.setChecked(fillMode);
		mFillModePreference.setOnPreferenceChangeListener(this);
		
		mOnRecordPreference = (CheckBoxPreference) findPreference(RECORD_ON_KEY);
		mOnRecordPreference.setChecked(onPeriod);
		mOnRecordPreference.setOnPreferenceChangeListener(this);
		
		mRecordNumPreference = findPreference(RECORD_NUM_KEY);
		mRecordNumPreference.setSummary(SetControl.getPeriodSummary(period));
		// The period entry starts greyed out while recording is off, the same state
		// swtichPeriodMode sets on later toggles.
		mRecordNumPreference.setEnabled(onPeriod);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Fill mode is saved here, with isChecked as the state after the click; record_on is taken
		// from the checkbox rather than from the store.
		if (preference == mFillModePreference) {
			MSG_DEBUG("onPreferenceTreeClick, New Fill Mode: " + mFillModePreference.isChecked());
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference_persist",
					Context.MODE_PRIVATE);

			int HiLimit = sharedPreferences.getInt("hi_limit", 22000);
			int LowLimit = sharedPreferences.getInt("low_limit", -22000);
			int SamplingInterval = sharedPreferences.getInt("sampling_interval", 500);
			boolean FillMode = mFillModePreference.isChecked();
			boolean OnPeriod = mOnRecordPreference.isChecked();
			int RecNumber = sharedPreferences.getInt("record_number", 60);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("hi_limit", HiLimit);
			editor.putInt("low_limit", LowLimit);
			editor.putInt("sampling_interval", SamplingInterval);
			editor.putBoolean("fill_mode", FillMode);
			editor.putBoolean("record_on", OnPeriod);
			editor.putInt("record_number", RecNumber);
			editor.commit();
		}
		// Matching is by order value, not by identity, and is checked on every click; each match
		// builds a fresh dialog and shows it.
		if(preference.getOrder() == mRecordNumPreference.getOrder()){//当preference被点击时，弹出时间选择器
			initTimePickerDialog();
		}else if(preference.getOrder() == mSamplingIntervalPreference.getOrder()){
			initMinSecPickerDialog();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean bChanged = false;
		String value = newValue.toString();
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference_persist",
				Context.MODE_PRIVATE);

		int hiLimit = sharedPreferences.getInt("hi_limit", 22000);
		int lowLimit = sharedPreferences.getInt("low_limit", -22000);
		int samplingInterval = sharedPreferences.getInt("sampling_interval", 500);
		boolean fillMode = sharedPreferences.getBoolean("fill_mode", false);
		boolean onPeriod = sharedPreferences.getBoolean("record_on", false);
		int recMinute = sharedPreferences.getInt("record_number", 60);
		
		// Fill mode is registered with this listener but has no branch here, so its changes fall
		// through with nothing saved.
		if (preference == mHiLimitPreference) {//最高限制
			if (value != null && value.length() > 0) {
				MSG_DEBUG("onPreferenceChange, New Hi Limit: " + value);
				try {
					// A non-numeric or out-of-range string throws NumberFormatException, caught
					// silently so the summary and store stay as they were.
					hiLimit = Integer.valueOf(value);
					mHiLimitPreference.setSummary(value);
					bChanged = true;
				} catch (Exception e) {
				}
			}
		} else if (preference == mLowLimitPreference) {//最低限制
			if (value != null && value.length() > 0) {
				MSG_DEBUG("onPreferenceChange, New Low Limit: " + value);
				try {
					lowLimit = Integer.valueOf(value);
					mLowLimitPreference.setSummary(value);

					bChanged = true;
				} catch (Exception e) {
				}
			}
		} else if (preference == mSamplingIntervalPreference) {//采样间隔
			if (value != null && value.length() > 0) {
				MSG_DEBUG("onPreferenceChange, New Sampling Interval: " + value);
				try {
					// value is only the summary text; the milliseconds come from the dialog. If
					// intervalDialog has not been created yet, the exception is swallowed and
					// nothing is saved.
					samplingInterval = intervalDialog.get_ms();
					// The new interval goes to MultimeterClient before the store is written below.
					MultimeterClient.setIntervalTime(samplingInterval);
					mSamplingIntervalPreference.setSummary(value);
					bChanged = true;
				} catch (Exception e) {
				}
			}
		}else if(preference == mOnRecordPreference){//是否开启轮询
			if (value != null && value.length() > 0) {
				MSG_DEBUG("onPreferenceChange, New is OnPeriod: " + value);
				try {
					// From the checkbox newValue is a Boolean, and the zero-period callback passes
					// false, which autoboxes to one; a failed cast only logs an error and saves
					// nothing.
					onPeriod = (Boolean) newValue;
					// The service is switched before record_on is committed below.
					swtichPeriodMode(onPeriod);
					bChanged = true;
				}catch(Exception e){
					MSG_ERROR("open period record failed!");
				}
			}
		} else if (preference == mRecordNumPreference) {//轮询周期更改
			if (value != null && value.length() > 0) {
				MSG_DEBUG("onPreferenceChange, New Rec Period: " + value);
				try {
					// value here is only summary text; the minutes come from periodDialog, and if
					// it is null the caught exception logs an error and nothing is saved.
					recMinute = periodDialog.get_minutes();
					mRecordNumPreference.setSummary(value);
					bChanged = true;
				} catch (Exception e) {
					MSG_ERROR("change record period  failed!");
				}
			}
		} 
		
		
		// One commit rewrites all six keys, so saving one value also persists copies of the other
		// five.
		if (bChanged) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("hi_limit", hiLimit);
			editor.putInt("low_limit", lowLimit);
			editor.putInt("sampling_interval", samplingInterval);
			editor.putBoolean("fill_mode", fillMode);
			editor.putBoolean("record_on", onPeriod);
			editor.putInt("record_number", recMinute);
			editor.commit();
		}
		// Always returning true lets a checkbox toggle take effect even when nothing was saved
		// here.
		return true;
	}
	


	/*
	 * 初始化采样间隔时间选择器的配置，并弹出dialog, 本函数实现弹出和初始化
	 * */
	private void initMinSecPickerDialog() {
		// Example: 90500 from SetControl gives 90 after the division, then minute 1 and second 30;
		// any remainder below 1000 is dropped.
		int interval = SetControl.getInterval(mContext);
		interval = interval / 1000;//获取单位为秒的间隔
		int minute = interval / 60;
		int second = interval % 60;
		intervalDialog = new CMinSecPickDialog(getActivity(),
											new TimePickerDialog.OnTimeSetListener() {
												@Override
												public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
													String summary;
													// A zero pick is shown with the default-sampling
													// string instead of the dialog's own summary; the
													// stored number still comes from get_ms in
													// onPreferenceChange.
													if (intervalDialog.isZero()) {
														summary = mContext.getResources().getString(R.string.setting_samplingdefault);
													} else {
														summary = intervalDialog.getSummary();
													}
													// Calling the listener directly, not through the
													// preference, means the framework does not store
													// this summary string; only this class's own keys
													// are written.
													onPreferenceChange(mSamplingIntervalPreference,
															summary);
												}
											},
											minute,
											second,
											1,
											"Interval Time(M : S)");
		intervalDialog.show();
	}

	/*
	 * 初始化轮询周期时间选择器（时:分），并弹出dialog
	 * */
	private void initTimePickerDialog() {
		// Example: 90 minutes splits into hour 1 and minute 30 for the picker.
		int periodMinute = SetControl.loadPeriodAsMinute(mContext);
		int hour = periodMinute / 60;
		int minute  = periodMinute % 60;
		periodDialog = new CTimePickDialog(getActivity(),
										new TimePickerDialog.OnTimeSetListener() {
											@Override
											public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

												// A zero period turns recording off: the checkbox is
												// unchecked by hand, since calling the listener
												// directly does not change it, and the false value
												// then stops the service and greys out this entry.
												if (periodDialog.isZero()) {
													mOnRecordPreference.setChecked(false);
													onPreferenceChange(mOnRecordPreference, false);
												} else {
													String summary = periodDialog.getSummary();
													// The new period is committed first, then
													// refreshPeriodMode restarts the service; the
													// restart happens whether or not record_on is set.
													onPreferenceChange(mRecordNumPreference, summary);
													refreshPeriodMode();
												}
											}
										},
										hour,
										minute,
										1,
										"Period(H : M)");
		periodDialog.show();
	}
	
	/*
	 * 轮询模式切换开关， 本函数实现周期轮询服务的开关
	 * 
	 * PERAMS: boolean  开启/关闭轮询标志位
	 * */
	private void swtichPeriodMode(boolean OnPeriod){
		mRecordNumPreference.setEnabled(OnPeriod);//将按钮变灰
		// The Intent names CPeriodService by class, so the same Intent serves for both starting
		// and stopping.
		Intent it = new Intent(mContext, CPeriodService.class);

		if(OnPeriod){
			// Starting passes the period in minutes as an extra; stopping needs no extra.
			int periodMinute = SetControl.loadPeriodAsMinute(mContext);
			it.putExtra("com.bradario.Multimeter.CPeriodService.extra.PERIOD", periodMinute);
			mContext.startService(it);
		}else{
			mContext.stopService(it);
		}
	}
	
	/**
	 * Stops and then starts CPeriodService so it is launched again with the period now loaded
	 * through SetControl.
	 */
	private void refreshPeriodMode(){
		Intent it = new Intent(mContext, CPeriodService.class);
		mContext.stopService(it);
		int period = SetControl.loadPeriodAsMinute(mContext);
		it.putExtra("com.bradario.Multimeter.CPeriodService.extra.PERIOD", period);
		mContext.startService(it);
	}
}
