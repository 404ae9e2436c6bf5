/*
 * Reads serialized objects, resolving each class name through one class loader and checking the
 * stream with a filter built from that same loader.
 */
package com.obnonor.server.util;

import com.obnonor.util.SerialFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object input stream that resolves classes through a given class loader,
 * by default the shared <code>ObnonorClassLoader</code> instance.
 */
public class ObnonorObjectInputStream extends ObjectInputStream
{

    private ClassLoader _loader = null;

    public ObnonorObjectInputStream(InputStream stream)
           throws IOException
    {
        super( stream );
        _loader = ObnonorClassLoader.getInstance();
        // The filter is set in the constructor, before any object is read, because Java rejects a
        // filter change once reading has started.
        setObjectInputFilter(SerialFilter.forLoader(_loader));
    }

    public ObnonorObjectInputStream(InputStream stream, ClassLoader loader)
           throws IOException
    {
        super( stream );
        _loader = loader;
        setObjectInputFilter(SerialFilter.forLoader(_loader));
    }

    public Class resolveClass( ObjectStreamClass classDescription )
           throws ClassNotFoundException, IOException
    {
        // Passing true runs the class's static initializers as it is resolved, and a name the
        // loader cannot find raises ClassNotFoundException.
        return Class.forName( classDescription.getName(), true, _loader);
    }
}
