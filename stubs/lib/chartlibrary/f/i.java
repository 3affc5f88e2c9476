/* Stand-in for the chart library's point model (the library cannot run here): x and y of one point. */
package chartlibrary.f;

public class i {
    private final float x, y;

    public i(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** x */
    public float b() {
        return x;
    }

    /** y */
    public float c() {
        return y;
    }
}
