package com.obnonor.server.clientmgmt;

import com.obnonor.server.services.Service;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

/**
 * Service that unpacks client plugin archives and finds the classes and resources they hold.
 */
public interface PluginManager extends Service {
     /**
      * Raw Set types are returned, so callers cast each element themselves; the element type is
      * fixed only by implementations.
      */
     Set getPluginKeys();
     Set getPreLoadedPluginJarNames();
     String addPlugin( URL url ) throws IOException;
     String addPreLoadedPlugin( URL url ) throws IOException;
     ClassData find( String pluginName, String resource ) throws IOException;
}
