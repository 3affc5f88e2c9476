/* Stand-in for the chart library's line chart data (the library cannot run here): lines and axes. */
package chartlibrary.model;

import java.util.List;

public class LineChartData {
    public final List<Line> lines;
    public Axis axisX, axisY;

    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    public LineChartData setAxisXBottom(Axis axisX) {
        this.axisX = axisX;
        return this;
    }

    public LineChartData setAxisYLeft(Axis axisY) {
        this.axisY = axisY;
        return this;
    }

    /** base value of filled areas; the stand-in fills none */
    public LineChartData setBaseValue(float baseValue) {
        return this;
    }
}
