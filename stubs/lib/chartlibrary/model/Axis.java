/* Stand-in for the chart library's axis model (the library cannot run here): name, colour, labels. */
package chartlibrary.model;

import java.util.List;

public class Axis {
    public String name = "";
    public int color = 0xFF555555;
    public final List<AxisValue> values;

    public Axis() {
        this(null);
    }

    public Axis(List<AxisValue> values) {
        this.values = values;
    }

    /** grid lines of the axis; the stand-in draws none */
    public Axis setHasLines(boolean hasLines) {
        return this;
    }

    public Axis setName(String name) {
        this.name = name;
        return this;
    }

    public Axis setTextColor(int color) {
        this.color = color;
        return this;
    }

    /** label width in characters */
    public Axis setMaxLabelChars(int maxLabelChars) {
        return this;
    }
}
