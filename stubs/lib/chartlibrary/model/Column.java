/* Stand-in for the chart library's column model (the library cannot run here): its values. */
package chartlibrary.model;

import java.util.List;

public class Column {
    public final List<SubcolumnValue> values;

    public Column(List<SubcolumnValue> values) {
        this.values = values;
    }

    /** labels shown; the stand-in always shows them */
    public Column setHasLabels(boolean hasLabels) {
        return this;
    }
}
