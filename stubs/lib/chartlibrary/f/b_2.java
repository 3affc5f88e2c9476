/* Stand-in for the chart library's axis model (the library cannot run here): name, colour, labels. */
package chartlibrary.f;

import java.util.List;

public class b_2 {
    public String name = "";
    public int color = 0xFF555555;
    public final List<c_2> values;

    public b_2() {
        this(null);
    }

    public b_2(List<c_2> values) {
        this.values = values;
    }

    /** labels shown; the stand-in always shows the name */
    public b_2 a(boolean hasLines) {
        return this;
    }

    public b_2 a(String name) {
        this.name = name;
        return this;
    }

    public b_2 a(int color) {
        this.color = color;
        return this;
    }

    /** label width in characters */
    public b_2 b(int maxLabelChars) {
        return this;
    }
}
