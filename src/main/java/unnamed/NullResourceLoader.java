/*
 * A resource loader that hands out one shared NullStyle for every id and ignores all other calls.
 */
package unnamed;

public class NullResourceLoader implements ResourceLoader {
    static public final NullStyle DEFAULT = new NullStyle();
    public Resource findResource(String id) {
        return DEFAULT;
    }
    public void release(Resource r) {}
    public void setPriority (int p) {}
    public void setTimeout (long millis) {}
}
