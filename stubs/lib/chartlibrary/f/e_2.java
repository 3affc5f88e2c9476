/* Stand-in for the chart library's column model (the library cannot run here): its values. */
package chartlibrary.f;

import java.util.List;

public class e_2 {
    public final List<k> values;

    public e_2(List<k> values) {
        this.values = values;
    }

    /** labels shown; the stand-in always shows them */
    public e_2 a(boolean hasLabels) {
        return this;
    }
}
