/* Stand-in for the chart library's colour helpers (the library cannot run here). */
package chartlibrary.util;

import android.content.Context;

public class ChartUtils {
    public static final int COLOR_BLUE = 0xFF33B5E5;
    public static final int COLOR_DARK_GREY = 0xFF555555;
    public static final int COLOR_GREEN = 0xFF669900;
    public static final int COLOR_DARK_BLUE = 0xFF0099CC;
    public static final int COLOR_ORANGE = 0xFFFF8800;
    public static final int COLOR_RED = 0xFFCC0000;

    /** the colour of a colour resource */
    public static int getColor(Context context, int colorRes) {
        return context.getResources().getColor(colorRes);
    }
}
