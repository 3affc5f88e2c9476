/* Stand-in for the chart library's column chart data (the library cannot run here): its columns. */
package chartlibrary.model;

import java.util.List;

public class ColumnChartData {
    public final List<Column> columns;

    public ColumnChartData(List<Column> columns) {
        this.columns = columns;
    }
}
