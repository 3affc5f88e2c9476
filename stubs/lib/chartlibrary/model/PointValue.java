/* Stand-in for the chart library's point model (the library cannot run here): x and y of one point. */
package chartlibrary.model;

public class PointValue {
    private final float x, y;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
