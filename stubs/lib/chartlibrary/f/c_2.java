/* Stand-in for the chart library's axis value (the library cannot run here): a value and its label. */
package chartlibrary.f;

public class c_2 {
    public final float value;
    public String label;

    public c_2(float value) {
        this.value = value;
        this.label = String.valueOf(value);
    }

    public c_2 a(String label) {
        this.label = label;
        return this;
    }
}
