// Stand-in for AChartEngine, which no registry serves: only the members the app calls.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Holds the series renderers; the chart-wide settings are only kept, the drawing uses none. */
public class XYMultipleSeriesRenderer implements Serializable {
	private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private double[] mPanLimits, mZoomLimits;
	private int[] mMargins;
	private int mBackgroundColor, mMarginsColor, mXLabels, mYLabels, mSelectableBuffer;
	private float mAxisTitleTextSize, mChartTitleTextSize, mLabelsTextSize, mPointSize, mXLabelsAngle;
	private boolean mApplyBackgroundColor, mShowLegend, mZoomButtonsVisible, mShowGrid, mClickEnabled, mZoomEnabled;
	private Paint.Align mYLabelsAlign;

	public void addSeriesRenderer(XYSeriesRenderer r) { mRenderers.add(r); }
	public void removeSeriesRenderer(XYSeriesRenderer r) { mRenderers.remove(r); }
	/**
	 * Returns the live list, while AChartEngine returns a SimpleSeriesRenderer array.
	 */
	public List<XYSeriesRenderer> getSeriesRenderers() { return mRenderers; }

	/**
	 * The limits are only stored; this view has no panning or zooming, while AChartEngine applies
	 * these limits when panning and zooming.
	 */
	public void setPanLimits(double[] limits) { mPanLimits = limits; }
	public void setZoomLimits(double[] limits) { mZoomLimits = limits; }
	public void setBackgroundColor(int color) { mBackgroundColor = color; }
	public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
	public void setMarginsColor(int color) { mMarginsColor = color; }
	public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
	public void setChartTitleTextSize(float size) { mChartTitleTextSize = size; }
	public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
	public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
	public void setShowLegend(boolean show) { mShowLegend = show; }
	public void setMargins(int[] margins) { mMargins = margins; }
	public void setZoomButtonsVisible(boolean visible) { mZoomButtonsVisible = visible; }
	public void setPointSize(float size) { mPointSize = size; }
	public void setShowGrid(boolean show) { mShowGrid = show; }
	public void setXLabelsAngle(float angle) { mXLabelsAngle = angle; }
	public void setXLabels(int labels) { mXLabels = labels; }
	public void setYLabels(int labels) { mYLabels = labels; }
	public void setClickEnabled(boolean enabled) { mClickEnabled = enabled; }
	public void setZoomEnabled(boolean enabled) { mZoomEnabled = enabled; }
	public void setSelectableBuffer(int buffer) { mSelectableBuffer = buffer; }
}
