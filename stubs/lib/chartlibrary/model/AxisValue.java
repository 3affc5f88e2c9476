/* Stand-in for the chart library's axis value (the library cannot run here): a value and its label. */
package chartlibrary.model;

public class AxisValue {
    public final float value;
    public String label;

    public AxisValue(float value) {
        this.value = value;
        this.label = String.valueOf(value);
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
