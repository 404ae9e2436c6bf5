/*
 * Receiver for named attribute values and for regions given as a shape, coordinates and bounds.
 */
package unnamed;

public interface AttributeSink {
    public void setAttribute(String name, String value);
    public void setRegion(String shape, String coords, int x, int y, int width, int height);
}
