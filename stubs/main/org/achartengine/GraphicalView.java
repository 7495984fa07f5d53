// Stand-in for AChartEngine, which no registry serves: only the members the app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Draws each series as a line in its renderer's colour, filled below when asked, scaled to all points. */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/** Redraws; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	public Bitmap toBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Unlike AChartEngine, whose charts also draw axes, labels, grid lines and a legend and follow
	 * any axis range set on the renderer, this stub draws only each series' line and optional
	 * fill, and always scales both axes to span every point.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		List<XYSeries> series = mDataset.getSeries();
		List<XYSeriesRenderer> renderers = mRenderer.getSeriesRenderers();
		double[][][] points = new double[Math.min(series.size(), renderers.size())][][];
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < points.length; i++) {
			points[i] = series.get(i).getPoints();
			for (double[] p : points[i]) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
			}
		}
		// A single x or y value is centred
		if (maxX == minX) { minX -= 1; maxX += 1; }
		if (maxY == minY) { minY -= 1; maxY += 1; }
		float h = getHeight();
		double sx = getWidth() / (maxX - minX), sy = h / (maxY - minY);
		for (int i = 0; i < points.length; i++) {
			if (points[i].length == 0)
				continue;
			XYSeriesRenderer r = renderers.get(i);
			Path line = new Path();
			for (int j = 0; j < points[i].length; j++) {
				float x = (float)((points[i][j][0] - minX) * sx), y = h - (float)((points[i][j][1] - minY) * sy);
				if (j == 0)
					line.moveTo(x, y);
				else
					line.lineTo(x, y);
			}
			if (r.isFillBelowLine()) {
				Path fill = new Path(line);
				fill.lineTo((float)((points[i][points[i].length - 1][0] - minX) * sx), h);
				fill.lineTo((float)((points[i][0][0] - minX) * sx), h);
				fill.close();
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(r.getFillBelowLineColor());
				canvas.drawPath(fill, mPaint);
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(r.getLineWidth());
			mPaint.setColor(r.getColor());
			canvas.drawPath(line, mPaint);
		}
	}
}
