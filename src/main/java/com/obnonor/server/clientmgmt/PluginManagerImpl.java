/*
 * Loads plugin archives from the web application and keeps them by key so that find can serve
 * single entries out of them. At startup, init gets the client class service and then scans two
 * configured resource directories for .zip and .jar files. Each archive is copied to the servlet
 * temp directory under a unique key, and the jars under its lib/ directory are listed. For
 * ordinary plugins those jars go onto the client classpath; for pre-loaded plugins they are
 * registered under logical names. init must run first, because both add methods use the client
 * class service it looks up.
 */
package com.obnonor.server.clientmgmt;

import com.obnonor.common.util.ArchiveUtils;
import com.obnonor.common.util.Configuration;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.ContextHome;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

public class PluginManagerImpl extends ServiceImpl implements PluginManager
{
    /**
     * The ternary fills pluginManagerImplClass through loadClass on first use. Because that field
     * has no initializer of its own, the value set here during static initialization is kept.
     */
    private static final String DESCRIPTION = ResourceDictionary.getMessage("serviceDescription", PluginManagerImpl.pluginManagerImplClass==null?(pluginManagerImplClass = loadClass("com.obnonor.server.clientmgmt.PluginManagerImpl")):PluginManagerImpl.pluginManagerImplClass);
    /**
     * Built eagerly during class initialization; with the constructor private, getInstance always
     * returns this one object.
     */
    private static PluginManagerImpl s_instance = new PluginManagerImpl();
    /**
     * Maps each plugin key to its Plugin or PreLoadedPlugin. getPluginKey makes keys unique, so an
     * entry is never replaced.
     */
    private HashMap _keyToPlugin = new HashMap();
    /**
     * Holds the logical names that addPreLoadedPlugin registered, in the "nxplugin-<key>-<jar file
     * name>" form built by getNamedUrls.
     */
    private Set _preloadedPluginJarNames = new HashSet();
    /**
     * Stays null until init runs. addPlugin and addPreLoadedPlugin both call it.
     */
    private ClientClassService _clientClassService = null;

    /**
     * Both Class fields are filled lazily by the loadClass ternaries and then reused.
     */
    static Class pluginManagerImplClass;
    static Class clientClassServiceClass;

    public static PluginManagerImpl getInstance()
    {
        return s_instance;
    }

    private PluginManagerImpl() {}

    public String getDescription()
    {
        return DESCRIPTION;
    }

    protected void init() throws ServiceException
    {
        try
        {
            // get the ClientClassService instance
            _clientClassService = (ClientClassService) ServiceManager.getServiceByInterface(clientClassServiceClass==null?(clientClassServiceClass = loadClass("com.obnonor.server.clientmgmt.ClientClassService")):clientClassServiceClass);

            // need to enumerate all the plugins within the plugin directory and add them via addPlugin()
            String pluginDir = Configuration.getStringFromConfig("/server/plugins/plugin-dir",
                                                                 "obnonor.xml",
                                                                 "/WEB-INF/client/plugins");
            String preLoadedPluginDir = Configuration.getStringFromConfig("/server/plugins/pre-loaded-plugin-dir",
                                                                          "obnonor.xml",
                                                                          "/WEB-INF/client/plugins/pre-loaded");

            ServletContext context = ContextHome.getServletContext();
            // Reads the container's per-application scratch directory from the standard servlet
            // attribute; plugin copies and extracted jars are written beneath it.
            File tempDir = (File) context.getAttribute("javax.servlet.context.tempdir");

            // getResourcePaths returns null for a missing directory, so that case adds nothing.
            // Subdirectories are listed with a trailing "/", so the default pre-loaded folder
            // nested under the plugin folder fails the suffix test and is not loaded twice.
            Set pluginPaths = context.getResourcePaths(pluginDir);
            if (pluginPaths != null)
            {
                Iterator i = pluginPaths.iterator();
                while (i.hasNext())
                {
                    String path = (String) i.next();
                    // The suffix test ignores case, so "Tools.JAR" and "tools.zip" both qualify,
                    // while "readme.txt" is skipped.
                    if (path.toLowerCase().endsWith(".zip") || path.toLowerCase().endsWith(".jar"))
                    {
                        URL url = context.getResource(path);
                        addPlugin(ArchiveUtils.makeArchiveSafeUrl(url, tempDir, true));
                    }
                }
            }

            // Pre-loaded archives are handled after the ordinary ones. A name clash with an
            // ordinary plugin gets a "0" suffix instead of replacing it.
            pluginPaths = context.getResourcePaths(preLoadedPluginDir);
            if (pluginPaths != null)
            {
                Iterator i = pluginPaths.iterator();
                while (i.hasNext())
                {
                    String path = (String) i.next();
                    if (path.toLowerCase().endsWith(".zip") || path.toLowerCase().endsWith(".jar"))
                    {
                        URL url = context.getResource(path);
                        addPreLoadedPlugin(ArchiveUtils.makeArchiveSafeUrl(url, tempDir, true));
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Any IOException stops the scan; plugins already added stay registered.
            throw new ServiceException("initializationFailure", getName(), e);
        }
    }

    protected synchronized String getStatusDetails()
    {
        return new StringBuffer().append("Currently managing the following plugins:\n\t")
                .append(_keyToPlugin.keySet())
                .toString();
    }

    public Set getPluginKeys()
    {
        // HashMap.keySet is a live view backed by the map, so later additions show up through it.
        return _keyToPlugin.keySet();
    }

    public Set getPreLoadedPluginJarNames()
    {
        return _preloadedPluginJarNames;
    }

    public String addPlugin(URL url) throws IOException
    {
        // The plugin archive is copied to <tempdir>/<key>.jar, and the Plugin constructor opens
        // that copy to list its lib/ jars.
        String pluginKey = getPluginKey(url);
        File pluginFile = convertToFile(pluginKey, url);
        Plugin plugin = new Plugin(pluginKey, pluginFile);

        // get the temp dir
        ServletContext context = ContextHome.getServletContext();
        File tempDir = (File) context.getAttribute("javax.servlet.context.tempdir");
        // Each plugin gets its own subdirectory named after its key. This keeps the archive-safe
        // copies of nested jars from different plugins apart.
        tempDir = new File(tempDir, pluginKey); // pull temp dir down one level
        tempDir.mkdirs();

        // add the plugin's jars to the classpath
        _keyToPlugin.put(pluginKey, plugin);
        // The plugin is already in the map at this point, so an IOException in the loop below
        // leaves it registered with only some of its jars on the classpath.
        Set jars = plugin.getJarUrls();

        Iterator i = jars.iterator();
        while (i.hasNext())
        {
            URL current = (URL) i.next();
            current = ArchiveUtils.makeArchiveSafeUrl(current, tempDir, true);
            // Each URL looks like "jar:file:<tempdir>/tools.jar!/lib/util.jar" and goes through
            // ArchiveUtils.makeArchiveSafeUrl before being added to the classpath.
            _clientClassService.addJarToClasspath(current);
        }

        return pluginKey;
    }

    /**
     * Follows the same steps as addPlugin, but instead of extending the classpath it registers
     * each lib/ jar under a logical name.
     */
    public String addPreLoadedPlugin(URL url) throws IOException
    {
        String pluginKey = getPluginKey(url);
        File pluginFile = convertToFile(pluginKey, url);

        // get the temp dir
        ServletContext context = ContextHome.getServletContext();
        File tempDir = (File) context.getAttribute("javax.servlet.context.tempdir");
        tempDir = new File(tempDir, pluginKey); // pull temp dir down one level
        tempDir.mkdirs();

        // add the plugin
        PreLoadedPlugin plugin = new PreLoadedPlugin(pluginKey, pluginFile);
        _keyToPlugin.put(pluginKey, plugin);

        // add the plugin's jars to the logical name mappings
        Set jarEntrySet = plugin.getNamedUrls();
        Iterator i = jarEntrySet.iterator();

        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            URL current = (URL) entry.getValue();
            current = ArchiveUtils.makeArchiveSafeUrl(current, tempDir, true);

            // For key "tools" and entry lib/util.jar, the name is "nxplugin-tools-util.jar"; that
            // name is also recorded in _preloadedPluginJarNames.
            _clientClassService.addLogicalMappingToArchive((String)entry.getKey(), current);
            _preloadedPluginJarNames.add(entry.getKey());
        }

        return pluginKey;
    }

    public ClassData find(String pluginName, String resource) throws IOException
    {
        // The meter token is stopped in the finally block, so timings are recorded even when the
        // null checks throw.
        Token token = getPerformanceMeter().start("find(" + pluginName +")");
        try
        {
            // Null arguments throw NullPointerException with a localized message rather than
            // returning null.
            if (pluginName == null)
            {
                throw new NullPointerException(ResourceDictionary.getMessage("nullPluginName", pluginManagerImplClass==null?(pluginManagerImplClass = loadClass("com.obnonor.server.clientmgmt.PluginManagerImpl")):pluginManagerImplClass));
            }

            if (resource == null)
            {
                throw new NullPointerException(ResourceDictionary.getMessage("nullResourceName", pluginManagerImplClass==null?(pluginManagerImplClass = loadClass("com.obnonor.server.clientmgmt.PluginManagerImpl")):pluginManagerImplClass));
            }

            // pluginName must be a key returned by addPlugin or addPreLoadedPlugin. An unknown key
            // yields null and does not raise an error.
            Plugin p = (Plugin) _keyToPlugin.get(pluginName);

            if (p == null)
            {
                return null;
            }

            return p.getResource(resource);
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    /** Saves given URL to a temp file and returns reference. */
    private File convertToFile(String key, URL url) throws IOException
    {
        ServletContext context = ContextHome.getServletContext();
        File tempDir = (File) context.getAttribute("javax.servlet.context.tempdir");
        // The copy is named key plus ".jar", for example "tools.jar", and any file already there
        // is overwritten. Keys are unique in the map, so two registered plugins never share a
        // copy.
        File pluginFile = new File(tempDir, new StringBuffer().append(key)
                .append(".jar").toString());

        FileOutputStream fos = new FileOutputStream(pluginFile);
        InputStream is = url.openStream();
        byte[] buffer = new byte[65536];
        int read = -1;
        // InputStream.read returns -1 only at end of stream, so the loop copies every byte in
        // chunks of up to 64 KB.
        while ((read = is.read(buffer, 0, buffer.length)) > -1)
        {
            fos.write(buffer, 0, read);
        }
        is.close();
        fos.close();
        return pluginFile;
    }

    private String getPluginKey(URL url)
    {
        // Example: file "/x/Tools.jar.tmp" gives segment "Tools.jar.tmp", then "Tools.jar" once
        // ".tmp" is dropped, then "Tools" once the extension is dropped.
        String pluginKey = url.getFile();

        int index = pluginKey.lastIndexOf("/");
        if (index > -1)
        {
            pluginKey = pluginKey.substring(index + 1);
        }

        // The ".tmp" check ignores case and always removes exactly four characters.
        if (pluginKey.toLowerCase().endsWith(".tmp"))
        {
            pluginKey = pluginKey.substring(0, pluginKey.length() - 4);
        }

        // Only the last extension is removed, so "a.b.jar" becomes "a.b" and a name with no dot
        // stays as it is.
        index = pluginKey.lastIndexOf(".");
        if (index > -1)
        {
            pluginKey =  pluginKey.substring(0, index);
        }
        // If the key is taken, zeros are appended until it is free: "Tools" becomes "Tools0", then
        // "Tools00".
        while (_keyToPlugin.containsKey(pluginKey))
        {
            pluginKey = new StringBuffer().append(pluginKey).append("0").toString();
        }

        return pluginKey;
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked ClassNotFoundException into an Error, so the call can sit inside
            // static initializers and field expressions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static final class PreLoadedPlugin extends Plugin
    {
        public PreLoadedPlugin(String key, File file) throws IOException
        {
            super(key, file);
        }

        public boolean isPreLoaded()
        {
            return true;
        }

        /**
         * Returns entries mapping each logical name to its jar URL. Jars in different lib/
         * subfolders with the same file name produce the same name, and only one of them is kept.
         */
        public Set getNamedUrls()
        {
            Set urls = getJarUrls();
            HashMap map = new HashMap(urls.size());

            Iterator i = urls.iterator();
            while (i.hasNext())
            {
                URL url = (URL) i.next();
                String name = extractName(url);
                name = new StringBuffer().append("nxplugin-").append(getKey()).append("-").append(name).toString();
                map.put(name, url);
            }

            return map.entrySet();
        }

        private String extractName(URL url)
        {
            // For "jar:file:/t/tools.jar!/lib/util.jar", getFile gives
            // "file:/t/tools.jar!/lib/util.jar"; the text after the last "/" is "util.jar".
            String filename = url.getFile();
            int index = filename.lastIndexOf("/");
            if (index > -1)
            {
                filename = filename.substring(index+1);
            }
            return filename;
        }
    }

    /** A plugin archive and the library jars found in its lib/ directory. */
    private static class Plugin
    {
        /**
         * {0} is the plugin file URL and {1} the entry path, giving for example
         * "jar:file:/t/tools.jar!/lib/util.jar".
         */
        private static final MessageFormat JAR_ENTRY_URL = new MessageFormat("jar:{0}!/{1}");
        /**
         * Set once when the class loads and shared by every plugin, so every ClassData carries the
         * same timestamp.
         */
        private static final long TIMESTAMP = System.currentTimeMillis();
        private static final String PLUGIN_INF = "PLUGIN-INF";

        private String _key = null;
        private File _file = null;
        /**
         * Filled once by extractLibraries in the constructor. getJarUrls returns this set itself.
         */
        private HashSet _jarUrls = new HashSet();
        private Map _nameToCachedBytes = new HashMap();

        public Plugin(String key, File file) throws IOException
        {
            _key = key;
            _file = file;
            extractLibraries(file);
        }

        public boolean isPreLoaded()
        {
            return false;
        }

        public String getKey()
        {
            return _key;
        }

        public File getPluginFile()
        {
            return _file;
        }

        public Set getJarUrls()
        {
            return _jarUrls;
        }

        /**
         * The method is synchronized on the plugin, so lookups on one plugin run one at a time.
         */
        public synchronized ClassData getResource(String name) throws IOException
        {
            // The check is a plain prefix test, so "PLUGIN-INF/plugin.xml" is refused and so is
            // any name beginning "PLUGIN-INFO".
            if (name.startsWith(PLUGIN_INF))
            {
                return null;
            }
            byte[] bytes = (byte[]) _nameToCachedBytes.get(name);

            if (bytes == null)
            {
                // build URL to jar entry
                String fileUrl = _file.toURL().toExternalForm();
                // For key "tools" and name "com/x/A.class", this builds
                // "jar:file:<tempdir>/tools.jar!/com/x/A.class". If that entry does not exist,
                // openStream throws an IOException; it does not return null.
                URL url = new URL(JAR_ENTRY_URL.format(new String[]{fileUrl, name}));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                InputStream is = url.openStream();
                byte[] buffer = new byte[65536];
                int read = -1;
                while ((read = is.read(buffer, 0, buffer.length)) > -1)
                {
                    baos.write(buffer, 0, read);
                }
                is.close();

                bytes = baos.toByteArray();
            }

            // The result is named "<key>/<name>", for example "tools/com/x/A.class".
            return new ClassData(new StringBuffer().append(_key).append("/").append(name).toString(), bytes, TIMESTAMP);
        }

        /** Returns true if the given {@link java.util.zip.ZipEntry ZipEntry}
         *  is an external library. */
        private boolean isInLibDir(ZipEntry entry)
        {
            // Every file under lib/ counts, at any depth and of any type, for example
            // "lib/ext/a.jar" or "lib/notes.txt". Directory entries are excluded.
            return entry.getName().startsWith("lib/") && !entry.isDirectory();
        }

        /** Reads the plugin file to extract any external library dependencies. */
        private void extractLibraries(File file) throws IOException
        {
            // open the file and inspect the contents
            ZipFile jarFile = new ZipFile(file);
            ZipEntry entry = null;

            // build a jar url for the plugin file
            String fileUrl = file.toURL().toExternalForm();

            // look through the zip file to find all the jars within lib/
            Enumeration e = jarFile.entries();
            while (e.hasMoreElements())
            {
                entry = (ZipEntry) e.nextElement();
                if (isInLibDir(entry))
                {
                    // Each URL points inside the temp copy of the plugin. Because _jarUrls is a
                    // set, a repeated entry name adds nothing.
                    _jarUrls.add(new URL(JAR_ENTRY_URL.format(new String[]{fileUrl,entry.getName()})));
                }
            }
            jarFile.close();
        }
    }
}
