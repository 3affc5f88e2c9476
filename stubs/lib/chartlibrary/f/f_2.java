/* Stand-in for the chart library's column chart data (the library cannot run here): its columns. */
package chartlibrary.f;

import java.util.List;

public class f_2 {
    public final List<e_2> columns;

    public f_2(List<e_2> columns) {
        this.columns = columns;
    }
}
