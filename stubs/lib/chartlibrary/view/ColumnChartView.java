/*
 * Stand-in for the chart library's column chart (the library cannot run here): keeps the data it
 * is given and draws each value as a bar with its label (a word a line), in the y range that
 * setYRange sets.
 */
package chartlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import chartlibrary.model.Column;
import chartlibrary.model.ColumnChartData;
import chartlibrary.model.SubcolumnValue;

public class ColumnChartView extends ChartView {
    private ColumnChartData data;

    public ColumnChartView(Context context) {
        this(context, null);
    }

    public ColumnChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColumnChartData(ColumnChartData data) {
        this.data = data;
        invalidate();
    }

    public ColumnChartData getColumnChartData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        drawFrame(canvas, "", "", bottom, top);
        int count = 0;
        for (Column column : data.columns) count += column.values.size();
        if (count == 0) return;
        float slot = (getWidth() - 1.5f * PAD) / count, x = PAD;
        for (Column column : data.columns) {
            for (SubcolumnValue value : column.values) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(value.color);
                float y = yOf(value.value, bottom, top);
                canvas.drawRect(x + slot / 4, y, x + 3 * slot / 4, getHeight() - PAD, paint);
                paint.setColor(Color.BLACK);
                // the label word by word, a line each, above the bar and inside the view
                String[] words = value.label.trim().split(" ");
                float line = Math.max(PAD + 20, y - 6 - 22 * (words.length - 1));
                for (String word : words) {
                    canvas.drawText(word, Math.min(x + slot / 4, getWidth() - paint.measureText(word)), line, paint);
                    line += 22;
                }
                x += slot;
            }
        }
    }
}
