// Stand-in for AChartEngine, which no registry serves: only the members the app calls.
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/** The chart draws with colour, line width and fill below line; point settings are only kept. */
public class XYSeriesRenderer implements Serializable {
	/**
	 * Point style and fill-points have no getters here, unlike AChartEngine's XYSeriesRenderer,
	 * which returns them through getPointStyle and isFillPoints.
	 */
	private PointStyle mPointStyle;
	private boolean mFillPoints, mFillBelowLine;
	private int mColor, mFillBelowLineColor;
	private float mLineWidth = 1;

	public void setPointStyle(PointStyle style) { mPointStyle = style; }
	public void setFillPoints(boolean fill) { mFillPoints = fill; }
	public void setColor(int color) { mColor = color; }
	public void setFillBelowLine(boolean fill) { mFillBelowLine = fill; }
	public void setFillBelowLineColor(int color) { mFillBelowLineColor = color; }
	public void setLineWidth(float width) { mLineWidth = width; }

	public int getColor() { return mColor; }
	public boolean isFillBelowLine() { return mFillBelowLine; }
	public int getFillBelowLineColor() { return mFillBelowLineColor; }
	public float getLineWidth() { return mLineWidth; }
}
