/*
 * Stand-in for the chart library's line chart (the library cannot run here): keeps the data it
 * is given and draws each line as a polyline in the y range that setYRange sets, or in the range
 * of its points when none is set or setYRange asks to fit them.
 */
package chartlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import chartlibrary.model.Line;
import chartlibrary.model.LineChartData;
import chartlibrary.model.PointValue;

public class LineChartView extends ChartView {
    private LineChartData data;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomEnabled(boolean enabled) {
    }

    /** the y range, as the four-argument setYRange; the stand-in has no cursor or tick options */
    public void setYRange(boolean fit, boolean autoY, float top, float bottom, boolean cursor, int ticks, boolean fitTicks) {
        setYRange(fit, autoY, top, bottom);
    }

    public void setLineChartData(LineChartData data) {
        this.data = data;
        invalidate();
    }

    public LineChartData getLineChartData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Line line : data.lines) {
            if (line.points == null) continue;
            for (PointValue p : line.points) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                if (!Float.isInfinite(p.getY())) {
                    minY = Math.min(minY, p.getY());
                    maxY = Math.max(maxY, p.getY());
                }
            }
        }
        if (rangeSet) {
            minY = bottom;
            maxY = top;
        }
        drawFrame(canvas, data.axisX == null ? "" : data.axisX.name, data.axisY == null ? "" : data.axisY.name, minY, maxY);
        if (maxX <= minX) return;
        float w = getWidth() - 1.5f * PAD;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        for (Line line : data.lines) {
            if (line.points == null || line.points.size() < 2) continue;
            Path path = new Path();
            boolean first = true;
            for (PointValue p : line.points) {
                float x = PAD + w * (p.getX() - minX) / (maxX - minX);
                float y = yOf(p.getY(), minY, maxY);
                if (first) path.moveTo(x, y);
                else path.lineTo(x, y);
                first = false;
            }
            paint.setColor(line.color);
            canvas.drawPath(path, paint);
        }
    }
}
