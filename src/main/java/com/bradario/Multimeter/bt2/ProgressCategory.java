/*
 * Uses a layout that contains a spinner view and keeps a flag for its visibility. setProgress
 * stores the flag and calls notifyChanged so the list rebinds the view, and onBindView then
 * applies the flag.
 */
package com.bradario.Multimeter.bt2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brinodex.MultimeterBLE.R;

/**
 * The found-devices group; its header shows a spinner while discovery runs.
 */
public class ProgressCategory extends ProgressCategoryBase {

	private boolean mProgress = false;

	public ProgressCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_progress_category);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// GONE rather than INVISIBLE, so the hidden spinner takes no space in the header.
		view.findViewById(R.id.scanning_progress).setVisibility(mProgress ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setProgress(boolean progressOn) {
		mProgress = progressOn;
		notifyChanged();
	}
}
