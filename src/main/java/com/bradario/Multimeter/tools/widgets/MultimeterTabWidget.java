/*
 * Tab strip that restyles each tab indicator as it is added. The child's title TextView becomes a
 * single-line, endlessly repeating marquee with white text at size 20 and horizontal padding.
 */
package com.bradario.Multimeter.tools.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

public class MultimeterTabWidget extends TabWidget {

	public MultimeterTabWidget(Context context) {
		super(context);
	}

	public MultimeterTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultimeterTabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// Assumes every added child contains a view with android.R.id.title. If it does not,
		// textView is null and the next line throws NullPointerException.
		TextView textView = (TextView) child.findViewById(android.R.id.title);
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textView.setMarqueeRepeatLimit(-1);
		// A marquee only scrolls while its TextView is focused or selected, so it is made
		// focusable.
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);

		textView.setTextSize(20);
		textView.setTextColor(Color.WHITE);
		textView.setPadding(10, 0, 10, 0);

	}
}
