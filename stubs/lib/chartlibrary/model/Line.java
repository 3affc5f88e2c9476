/* Stand-in for the chart library's line model (the library cannot run here): points and colour. */
package chartlibrary.model;

import java.util.List;

public class Line {
    public final List<PointValue> points;
    public int color = 0xFF0099CC;

    public Line(List<PointValue> points) {
        this.points = points;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    /** filled area below the line; the stand-in draws the line only */
    public Line setFilled(boolean filled) {
        return this;
    }
}
