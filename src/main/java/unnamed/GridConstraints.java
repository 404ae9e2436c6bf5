/*
 * Holds public, mutable layout settings. Spans default to 1, offsets and padding to 0, and both
 * fill flags to false.
 */
package unnamed;

public class GridConstraints {

    public int spanX = 1;
    public int spanY = 1;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean fillX = false;
    public boolean fillY = false;
    public int padding = 0;

    public GridConstraints() { }

    /**
     * The fifth argument sets fillY and the sixth sets fillX.
     */
    public GridConstraints(int sx, int sy, int ox, int oy, boolean fy, boolean fx, int p) {
        spanX = sx;
        spanY = sy;
        offsetX = ox;
        offsetY = oy;
        fillX = fx;
        fillY = fy;
        padding = p;
    }
}
