/*
 * Loads bean instances by class name and exposes the class loader it uses.
 */
package com.obnonor.client.mco;

public interface BeanLoader
{
    public Object loadBean(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException;
    public ClassLoader getClassLoader();
}
