/*
 * Resolves a class name to an object and exposes a class loader.
 */
package unnamed;

public interface ClassResolver {
    public Object resolveClass(String className)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException;

    public ClassLoader getClassLoader();
}
