package com.obnonor.util;

import java.io.ObjectInputFilter;

/**
 * The classes that the object streams read from the network may hold: JDK value types, the
 * platform's own classes and, for a stream that resolves through an application class loader,
 * the classes that this loader defines itself. Any other class, such as a library's, is refused.
 */
public class SerialFilter
{
    public static final ObjectInputFilter VALUE_TYPES = ObjectInputFilter.Config.createFilter(
        "java.lang.*;java.math.*;java.time.*;java.util.*;sun.util.calendar.ZoneInfo;com.obnonor.**;!*");

    public static ObjectInputFilter forLoader(final ClassLoader loader)
    {
        return info -> info.serialClass() != null && loader != null && info.serialClass().getClassLoader() == loader
            ? ObjectInputFilter.Status.ALLOWED : VALUE_TYPES.checkInput(info);
    }
}
