/*
 * Turns a 24-hour TimePickerDialog into a minutes-and-seconds picker. The constructor stores the
 * starting values as step indices. onCreate finds the framework's internal TimePicker and its hour
 * and minute NumberPickers by resource name, then widens or narrows their ranges. The hour wheel
 * is read back as minutes, and the minute wheel as a step index times increment seconds, by
 * getSummary, get_ms and isZero. These readers dereference mTimePicker, so they need onCreate to
 * have run and found the view.
 */
package com.bradario.Multimeter.tools.widgets;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

public class CMinSecPickDialog extends TimePickerDialog {
    final OnTimeSetListener mCallback;
    final int increment;
    String mTitle;
    /**
     * Kept so onCreate can apply them once the wheel ranges have been changed; minuteValue is
     * already a step index.
     */
    int hourValue, minuteValue;
    TimePicker mTimePicker;

    public CMinSecPickDialog(Context context, OnTimeSetListener callBack,
                             int hourOfDay, int minute, int increment, String title) {
        /**
         * true: 24 hr time format false: am/pm time format.
         */
        super(context, callBack, hourOfDay, minute / increment, true);
        this.mCallback = callBack;
        this.increment = increment;
        this.mTitle = title;
        hourValue = hourOfDay;
        // Integer division floors the value: minute 45 with increment 10 gives index 4, which
        // reads back as 40 seconds. An increment of 0 throws ArithmeticException here.
        minuteValue = minute / increment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK sets the time (Cancel also lands here). Does nothing while mTimePicker is null,
        // which stays the case if the id lookup in onCreate fails.
        if (which == BUTTON_POSITIVE && mCallback != null && mTimePicker != null) {
            mTimePicker.clearFocus();
            // Passes the raw step index as the minute argument, so the listener must multiply by
            // increment itself.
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
            // The framework view ids are looked up by name. If any lookup or cast fails, the
            // exception is caught below and the wheels not yet set keep their default ranges.
            int time_picker_id = getContext().getResources().getIdentifier("timePicker", "id", "android");
            mTimePicker = (TimePicker) findViewById(time_picker_id);

            setTitle(mTitle);

            int hour_id = getContext().getResources().getIdentifier("hour", "id", "android");
            mHourSpinner = (NumberPicker) mTimePicker
                    .findViewById(hour_id);
            mHourSpinner.setMinValue(0);
            // With increment 1 this gives 0..200, and with increment 5 it gives 0..39. Note that
            // hourValue itself is not divided by increment.
            mHourSpinner.setMaxValue((201 / increment) - 1);
            // Set after the range change, because NumberPicker clamps a value to its current min
            // and max.
            mHourSpinner.setValue(hourValue);

            int minute_id = getContext().getResources().getIdentifier("minute", "id", "android");
            mMinuteSpinner = (NumberPicker) mTimePicker
                    .findViewById(minute_id);
            mMinuteSpinner.setMinValue(0);
            // With increment 15 this gives indices 0..3, which stand for 0, 15, 30 and 45 seconds.
            mMinuteSpinner.setMaxValue((60 / increment) - 1);
            mMinuteSpinner.setValue(minuteValue);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String getMin() {
        return mTimePicker.getCurrentHour().toString();
    }

    private String getSecond() {
        // Index 3 with increment 15 gives "45".
        return String.valueOf(mTimePicker.getCurrentMinute() * increment);
    }

    public String getSummary() {
        // For example "2 M : 45 S".
        return getMin() + " M : "
                + getSecond() + " S";
    }

    /**
     * The minute field is a step index, scaled by increment: with increment 1, 2 and 30 give
     * (2*60+30)*1000 = 150000.
     */
    public int get_ms() {
        int second;
        second = (mTimePicker.getCurrentHour() * 60)
                + mTimePicker.getCurrentMinute() * increment;
        return second * 1000;
    }

    public boolean isZero() {
        // No scaling is needed, since index 0 is zero at any increment.
        return ((mTimePicker.getCurrentHour() == 0) && (mTimePicker
                .getCurrentMinute() == 0));
    }
}
