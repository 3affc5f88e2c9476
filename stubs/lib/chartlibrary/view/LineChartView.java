/*
 * Stand-in for the chart library's line chart (the library cannot run here): keeps the data it
 * is given and draws each line as a polyline in the y range that a(..) sets, or in the range of
 * its points when none is set or a(..) asks to fit them.
 */
package chartlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import chartlibrary.f.g;
import chartlibrary.f.h;
import chartlibrary.f.i;

public class LineChartView extends ChartView {
    private h data;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomEnabled(boolean enabled) {
    }

    /** the y range, as the four-argument a(..); the stand-in has no cursor or tick options */
    public void a(boolean fit, boolean autoY, float top, float bottom, boolean cursor, int ticks, boolean fitTicks) {
        a(fit, autoY, top, bottom);
    }

    public void setLineChartData(h data) {
        this.data = data;
        invalidate();
    }

    public h getLineChartData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (g line : data.lines) {
            if (line.points == null) continue;
            for (i p : line.points) {
                minX = Math.min(minX, p.b());
                maxX = Math.max(maxX, p.b());
                if (!Float.isInfinite(p.c())) {
                    minY = Math.min(minY, p.c());
                    maxY = Math.max(maxY, p.c());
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
        for (g line : data.lines) {
            if (line.points == null || line.points.size() < 2) continue;
            Path path = new Path();
            boolean first = true;
            for (i p : line.points) {
                float x = PAD + w * (p.b() - minX) / (maxX - minX);
                float y = yOf(p.c(), minY, maxY);
                if (first) path.moveTo(x, y);
                else path.lineTo(x, y);
                first = false;
            }
            paint.setColor(line.color);
            canvas.drawPath(path, paint);
        }
    }
}
