/*
 * Declares creating an object from a class name and exposing the class loader used.
 */
package unnamed;

public interface InstanceLoader
{
    public Object loadInstance(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException;
    public ClassLoader getClassLoader();
}
