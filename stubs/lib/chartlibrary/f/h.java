/* Stand-in for the chart library's line chart data (the library cannot run here): lines and axes. */
package chartlibrary.f;

import java.util.List;

public class h {
    public final List<g> lines;
    public b_2 axisX, axisY;

    public h(List<g> lines) {
        this.lines = lines;
    }

    public h a(b_2 axisX) {
        this.axisX = axisX;
        return this;
    }

    public h b(b_2 axisY) {
        this.axisY = axisY;
        return this;
    }

    /** base value of filled areas; the stand-in fills none */
    public h b(float baseValue) {
        return this;
    }
}
