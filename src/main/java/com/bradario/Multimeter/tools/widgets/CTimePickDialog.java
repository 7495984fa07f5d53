/*
 * Turns a 24-hour TimePickerDialog into an hours-and-minutes picker. It allows up to 99 hours at
 * increment 1, and minutes move in steps of increment. onCreate locates the framework TimePicker
 * and its two NumberPickers by resource name and resets their ranges. getSummary, get_minutes and
 * isZero then read the wheels back, scaling the minute index by increment. All readers dereference
 * mTimePicker, so they depend on onCreate having found it.
 */
package com.bradario.Multimeter.tools.widgets;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

public class CTimePickDialog extends TimePickerDialog {
    private final OnTimeSetListener mCallback;
    private final int increment;
    private String mTitle;
    /**
     * Held until onCreate, where they are applied after the new ranges are set; minuteValue is a
     * step index.
     */
    private int hourValue, minuteValue;
    private TimePicker mTimePicker;

    public CTimePickDialog(Context context, OnTimeSetListener callBack,
                           int hourOfDay, int minute, int increment, String title) {
        /**
         * true: 24 hr time format false: am/pm time format.
         */
        super(context, callBack, hourOfDay, minute / increment, true);
        this.mCallback = callBack;
        this.increment = increment;
        this.mTitle = title;
        hourValue = hourOfDay;
        // Floors to a step index: minute 50 with increment 15 gives 3, which reads back as 45. An
        // increment of 0 throws ArithmeticException.
        minuteValue = minute / increment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK sets the time (Cancel also lands here). Does nothing while mTimePicker is null,
        // which stays the case if the id lookup in onCreate fails.
        if (which == BUTTON_POSITIVE && mCallback != null && mTimePicker != null) {
            mTimePicker.clearFocus();
            // The minute argument is the unscaled step index; listeners must multiply it by
            // increment.
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }
    }

    @Override
    protected void onStop() {
        // Intentionally empty: the superclass onStop is not run.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NumberPicker mMinuteSpinner;
        NumberPicker mHourSpinner;
        try {
            // Ids are resolved by name from the framework package. Any failure in the block is
            // caught and printed, and the wheels keep whatever ranges they already had.
            int time_picker_id = getContext().getResources().getIdentifier("timePicker", "id", "android");
            mTimePicker = (TimePicker) findViewById(time_picker_id);

            setTitle(mTitle);

            int hour_id = getContext().getResources().getIdentifier("hour", "id", "android");
            mHourSpinner = (NumberPicker) mTimePicker
                    .findViewById(hour_id);
            mHourSpinner.setMinValue(0);
            // Increment 1 gives hours 0..99, and increment 5 gives 0..19, although hourValue is
            // applied unscaled.
            mHourSpinner.setMaxValue((100 / increment) - 1);
            // Applied after the range change, since NumberPicker clamps values to the current
            // bounds.
            mHourSpinner.setValue(hourValue);

            int minute_id = getContext().getResources().getIdentifier("minute", "id", "android");
            mMinuteSpinner = (NumberPicker) mTimePicker
                    .findViewById(minute_id);
            mMinuteSpinner.setMinValue(0);
            // Increment 15 gives indices 0..3, which stand for minutes 0, 15, 30 and 45.
            mMinuteSpinner.setMaxValue((60 / increment) - 1);
            mMinuteSpinner.setValue(minuteValue);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String getHour() {

        return mTimePicker.getCurrentHour().toString();
    }

    private String getMinute() {
        return String.valueOf(mTimePicker.getCurrentMinute() * increment);
    }

    public String getSummary() {
        // For example "1 H : 30 M".
        return getHour() + " H : "
                + getMinute() + " M";
    }

    /**
     * The minute field is a step index, scaled by increment: with increment 1, 2 and 30 give
     * 2*60+30 = 150.
     */
    public int get_minutes() {
        int minute;
        minute = (mTimePicker.getCurrentHour() * 60)
                + mTimePicker.getCurrentMinute() * increment;
        return minute;
    }

    public boolean isZero() {
        // Index 0 means zero minutes at every increment, so the raw values are compared.
        return ((mTimePicker.getCurrentHour() == 0) && (mTimePicker
                .getCurrentMinute() == 0));
    }
}
