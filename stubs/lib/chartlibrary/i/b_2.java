/* Stand-in for the chart library's colour helpers (the library cannot run here). */
package chartlibrary.i;

import android.content.Context;

public class b_2 {
    public static final int c = 0xFF33B5E5;
    public static final int d = 0xFF555555;
    public static final int e = 0xFF669900;
    public static final int g = 0xFF0099CC;
    public static final int h = 0xFFFF8800;
    public static final int j = 0xFFCC0000;

    /** the colour of a colour resource */
    public static int a(Context context, int colorRes) {
        return context.getResources().getColor(colorRes);
    }
}
