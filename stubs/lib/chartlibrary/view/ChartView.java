/*
 * Stand-in for the chart library's base view (the library cannot run here): keeps the y range
 * that setYRange sets (or fits the data) and draws the axis names and range labels.
 * LineChartView and ColumnChartView draw their data on top of it.
 */
package chartlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

abstract class ChartView extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean rangeSet = false;
    protected float top, bottom;
    protected static final int PAD = 40;

    ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(20);
    }

    /** fits the y range to the data, or fixes it to bottom..top */
    public void setYRange(boolean fit, boolean autoY, float top, float bottom) {
        this.top = top;
        this.bottom = bottom;
        rangeSet = !fit;
        invalidate();
    }

    protected float yOf(float value, float min, float max) {
        float h = getHeight() - 2 * PAD;
        if (max <= min) return getHeight() - PAD;
        float v = Math.max(min, Math.min(max, value));
        return PAD + h * (max - v) / (max - min);
    }

    protected void drawFrame(Canvas canvas, String xName, String yName, float min, float max) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(PAD, PAD, getWidth() - PAD / 2f, getHeight() - PAD, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(yName + "  " + Math.round(max), 2, PAD - 8, paint);
        canvas.drawText(String.valueOf(Math.round(min)), 2, getHeight() - PAD + 20, paint);
        canvas.drawText(xName, getWidth() / 2f, getHeight() - 8, paint);
    }
}
