/* Stand-in for the chart library's column value (the library cannot run here): value, colour, label. */
package chartlibrary.model;

public class SubcolumnValue {
    public final float value;
    public final int color;
    public String label = "";

    public SubcolumnValue(float value, int color) {
        this.value = value;
        this.color = color;
    }

    public SubcolumnValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
