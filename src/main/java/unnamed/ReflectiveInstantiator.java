/*
 * Loads a class by name through this class's own class loader and creates an instance with its
 * no-argument constructor.
 */
package unnamed;

public class ReflectiveInstantiator
		implements InstanceLoader
{
	public Object loadInstance(String className)
			throws ClassNotFoundException,
					   IllegalAccessException,
					   InstantiationException 
	{
			Class simpleClass = getClassLoader().loadClass(className);
			return simpleClass.newInstance();
	}

	public ClassLoader getClassLoader() 
	{
		return getClass().getClassLoader();
	}
}
