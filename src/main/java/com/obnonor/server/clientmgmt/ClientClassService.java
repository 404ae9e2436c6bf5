/*
 * Service that finds class bytes as ClassData by name, clears its cache, and extends its classpath
 * with jars, directories and logical archive mappings.
 */
package com.obnonor.server.clientmgmt;

import com.obnonor.server.services.Service;

import java.io.IOException;
import java.net.URL;

public interface ClientClassService extends Service {
     ClassData find( String className ) throws ClassNotFoundException, IOException;
     void clearCache();
     void addJarToClasspath( URL url );
     void addDirectoryToClasspath( URL url );
     void addLogicalMappingToArchive( String logicalArchiveName, URL url );  
}
