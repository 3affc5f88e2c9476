/* Stand-in for the chart library's column value (the library cannot run here): value, colour, label. */
package chartlibrary.f;

public class k {
    public final float value;
    public final int color;
    public String label = "";

    public k(float value, int color) {
        this.value = value;
        this.color = color;
    }

    public k a(String label) {
        this.label = label;
        return this;
    }
}
