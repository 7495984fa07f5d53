/*
 * Column names shared by SettingProvider's table schema, its default rows, and the ContentValues
 * that callers pass in.
 */
package com.bradario.Multimeter.tools.widgets;

public class CStringPool {

    public static final String KEY_HI_LIMIT = "hi_limit";
    public static final String KEY_LOW_LIMIT = "low_limit";
    public static final String KEY_SAMPLING_INTERVAL = "sampling_interval";
    public static final String KEY_FILL_MODE = "fill_mode";
    public static final String KEY_REC_NUM = "record_number";
    public static final String KEY_REC_ON = "record_on";
    public static final String KEY_ID = "_id";
}
