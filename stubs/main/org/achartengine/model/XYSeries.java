// Stand-in for AChartEngine, which no registry serves: only the members the app calls.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

/** Points in the order added. add() runs on worker threads too, so access is synchronised. */
public class XYSeries implements Serializable {
	private final String mTitle;
	private final ArrayList<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Keeps insertion order and repeated x values, while AChartEngine keeps points sorted by x.
	 */
	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public synchronized void clear() {
		mPoints.clear();
	}

	/** A copy of the points, {x, y} each, for drawing. */
	public synchronized double[][] getPoints() {
		return mPoints.toArray(new double[0][]);
	}
}
