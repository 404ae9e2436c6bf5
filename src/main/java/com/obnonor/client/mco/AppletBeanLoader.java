package com.obnonor.client.mco;

public class AppletBeanLoader implements BeanLoader {

  /**
   * Invokes the default no-arg constructor of the named class to obtain an instance of the class.  This implementation
   * always uses the class loader that loaded the <code>AppletBeanLoader</code> class to load the named class.
   *
   * @param className the class name of the bean.
   * @return an instance of the bean.
   *
   * @throws ClassNotFoundException
   *    if the named class cannot be loaded.
   *
   * @throws InstantiationException
   *    if the named class cannot be instantiated, e.g., the class is abstract or has no no-arg constructor.
   *
   * @throws IllegalAccessException
   *    if the named class or its default no-arg constructor are not publicly accessible.
   */
  public Object loadBean(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    ClassLoader loader = getClassLoader();
    // The bean class must be visible to this class's loader; classes that only another loader can
    // see will not be found.
    Class cls = loader.loadClass(className);
    return cls.newInstance();
  }

  /**
   * Obtains the ClassLoader that this AppletBeanLoader uses to load bean classes, which is the loader of this class.
   */
  public ClassLoader getClassLoader() {
    return getClass().getClassLoader();
  }
}
