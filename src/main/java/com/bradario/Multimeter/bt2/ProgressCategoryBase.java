/*
 * Abstract preference category that passes its constructor arguments through and leaves subclasses
 * to define how setProgress shows or hides progress.
 */
package com.bradario.Multimeter.bt2;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public abstract class ProgressCategoryBase extends PreferenceCategory
{
    public ProgressCategoryBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setProgress(boolean progressOn);
}
