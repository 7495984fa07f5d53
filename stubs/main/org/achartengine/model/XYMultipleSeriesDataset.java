// Stand-in for AChartEngine, which no registry serves: only the members the app calls.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Series i is drawn with the renderer's series renderer i. */
public class XYMultipleSeriesDataset implements Serializable {
	private final ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public void removeSeries(XYSeries series) {
		mSeries.remove(series);
	}

	public List<XYSeries> getSeries() {
		// Returns the live list, while AChartEngine returns an XYSeries array.
		return mSeries;
	}
}
