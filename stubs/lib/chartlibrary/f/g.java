/* Stand-in for the chart library's line model (the library cannot run here): points and colour. */
package chartlibrary.f;

import java.util.List;

public class g {
    public final List<i> points;
    public int color = 0xFF0099CC;

    public g(List<i> points) {
        this.points = points;
    }

    /** colour */
    public g a(int color) {
        this.color = color;
        return this;
    }

    /** filled area below the line; the stand-in draws the line only */
    public g a(boolean filled) {
        return this;
    }
}
