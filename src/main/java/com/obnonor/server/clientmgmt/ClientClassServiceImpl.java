/*
 * Resolves a requested client resource name to its bytes, through a lazily created singleton
 * service configured from client.xml. init builds two lookup structures: a map from logical
 * archive names to single archive entries, and an ordered classpath of jar and directory entries.
 * deinit empties both. find consults the logical-name map first, then either the plugin manager
 * for names prefixed with nxplugin- or the classpath, and records names that resolved to nothing.
 * Each entry caches the bytes it has read, keyed by name, and reuses them while a timestamp
 * comparison says they are current; clearCache drops those caches but keeps the entries. find,
 * clearCache and getStatusDetails synchronize on the instance.
 */
package com.obnonor.server.clientmgmt;

import com.obnonor.common.util.ArchiveUtils;
import com.obnonor.common.util.Configuration;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.services.ServiceStatus;
import com.obnonor.server.servlet.ContextHome;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;

/** Caching service that serves client classes and resources from the
 *  configured client classpath, logical archive mappings and plugins.
 */
public class ClientClassServiceImpl extends ServiceImpl implements ClientClassService
{
    private static final String DESCRIPTION = ResourceDictionary.getMessage("serviceDescription", ClientClassServiceImpl.class);

    /**
     * XPath locations in client.xml that init reads: the classpath entries, the flag that enables
     * pack200 mappings, and the archive list, which is handled before the classpath.
     */
    private static final String CLASSPATH_XPATH = "/client-app/client-classpath";
    private static final String ALLOW_CHECKING_ACCEPT_ENCODING_XPATH = "/client-app/allow-checking-accept-encoding-header";
    private static final String OBNONOR_CLIENT_ARCHIVES_XPATH = "/client-app/obnonor-client-archives";

    /**
     * Attribute names on archive and directory elements. Wherever both are read, path is tried
     * before url.
     */
    private static final String URL_ATTRIBUTE="url";
    private static final String PATH_ATTRIBUTE="path";
    private static final String DEFERRED_ATTRIBUTE="deferred";
    private static final String PACK200_PATH_ATTRIBUTE="pack200Path";
    private static final String PACK200_URL_ATTRIBUTE="pack200Url";
    /**
     * Appended to a logical name to key its pack200 variant, so client.jar gives
     * client.jar.pack.gz.
     */
    private static final String PACK_GZ_EXTENSION=".pack.gz";
    private static final String NAME_ATTRIBUTE="name";

    private static final String ARCHIVE_LOCAL_NAME = "archive";
    private static final String DIRECTORY_LOCAL_NAME = "directory";
    private static final String PRE_LOADED_LOCAL_NAME = "pre-loaded-in-applet-def";
    
    private static final String INDENT = "    ";
    private static final String NEWLINE = "\n";

    private static final String MSG_NOT_FOUND_IN_ENTRY = "notFoundInEntry";
    private static final String MSG_LOADING_DEFINITION = "loadingDefinition";
    private static final String MSG_USING_CACHED_DEFINITION = "usingCachedDefinition";
    private static final String MSG_EXTERNALIZED_URL_MALFORMED = "externalizedUrlMalformed";
    private static final String MSG_UNKNOWN_ELEMENT_IN_CLASSPATH = "unknownElementInClasspath";
    private static final String MSG_NO_LOGICAL_NAME_ON_PRE_LOADED = "noLogicalNameOnPreLoaded";
    private static final String MSG_UNKNOWN_ELEMENT_IN_PRE_LOADED = "unknownElementInPreLoaded";
    private static final String MSG_UNKNOWN_ELEMENT_IN_OBNONOR_CLIENT_ARCHIVES = "unknownElementInObnonorClientArchives";
    private static final String MSG_MALFORMED_URL_IN_PRE_LOADED = "malformedUrlInPreLoaded";
    private static final String MSG_INVALID_CLASSPATH_ENTRY = "invalidClasspathEntry";
    private static final String MSG_PRE_LOADED_JAR = "preLoadedJar";
    private static final String MSG_ELEMENT_WITH_NO_PATH_OR_URL = "noPathOrUrl";

    /**
     * Resolved once when the class loads. The MSG_ keys above are instead passed to
     * ResourceDictionary with arguments when a message is logged.
     */
    private static final String MSG_EMPTY_OR_ZERO_LENGTH_RESOURCE_NAME = ResourceDictionary.getMessage("emptyOrZeroLengthName", ClientClassServiceImpl.class);
    private static final String MSG_PRE_LOADED_HEADER = ResourceDictionary.getMessage("preLoadedHeader", ClientClassServiceImpl.class);
    private static final String MSG_NOT_FOUND_HEADER = ResourceDictionary.getMessage("notFoundHeader", ClientClassServiceImpl.class);
    private static final String MSG_CLASSPATH_HEADER = ResourceDictionary.getMessage("classpathHeader", ClientClassServiceImpl.class);
    private static final String MSG_NOTHING_LOADED_FROM_ENTRY = ResourceDictionary.getMessage("nothingFromEntry", ClientClassServiceImpl.class);

    private static final String MSG_CLEAR_CACHED_RESOURES_IN_ENTRY = "clearAllCachedResourcesInEntry";

    /**
     * Keys for description suffixes, formatted per entry kind with archive or directory as the
     * argument.
     */
    private static final String MSG_URL_SUFFIX = "urlSuffix";
    private static final String MSG_PATH_SUFFIX = "pathSuffix";
    private static final String MSG_PATH_AS_FILE_SUFFIX = "pathAsFileSuffix";

    /**
     * Performance meter token names. The loaded format takes the name and the byte length; the
     * not-found format takes only the name.
     */
    private static final MessageFormat CLASS_LOADED = new MessageFormat(ResourceDictionary.getMessage("loaded", ClientClassServiceImpl.class));
    private static final MessageFormat CLASS_NOT_FOUND = new MessageFormat(ResourceDictionary.getMessage("notFound", ClientClassServiceImpl.class));

    /**
     * Both are set together by getInstance. s_log is also read by the static nested entry classes,
     * so they can log only after getInstance has run.
     */
    private static ClientClassServiceImpl s_instance = null;
    private static Log s_log = null;

    /**
     * Default timestamp of every entry, fixed when the class loads. Entries that do not override
     * getTimestamp therefore treat each cached definition as current until a cache clear.
     */
    private static long s_serviceStart = System.currentTimeMillis();
    /**
     * Read from client.xml in init and defaults to true. When false, addJarAliasMapping registers
     * no pack200 variants.
     */
    private static boolean s_checkingAcceptionEncoding = true;

    /**
     * Ordered entries that find searches after the logical names. The order is the order of
     * registration.
     */
    private final Classpath _classpath = new Classpath();
    private final ServletContext _context = ContextHome.getServletContext();
    /**
     * Names that find failed to resolve. They are listed in the status details and emptied by
     * clearCache and deinit.
     */
    private final Set _notFound = new HashSet();
    /**
     * Maps a logical name to a single archive entry. A name found here is served from that archive
     * before anything else is tried.
     */
    private final Map _logicalNameToAvailableArchive = new HashMap();

    /**
     * Looked up on the first plugin request by getPluginManager.
     */
    private PluginManager _pluginManager = null;

    /** Access the singleton instance of this class.
     */
    public static synchronized ClientClassServiceImpl getInstance()
    {
        // Creates the instance lazily and captures its log in s_log once. Because the method is
        // synchronized, concurrent first calls create only one instance.
        if (s_instance == null)
        {
            s_instance = new ClientClassServiceImpl();
            s_log = s_instance.getLog();
        }

        return s_instance;
    }

    /** Do nothing.
     */
    private ClientClassServiceImpl()
    {}

    /** @inheritDoc
     */
    public String getDescription ()
    {
        return DESCRIPTION;
    }
    
    /** @inheritDoc
     */
    protected void init () throws ServiceException
    {
        // Read before the archive elements are processed, because addJarAliasMapping consults it.
        s_checkingAcceptionEncoding = Configuration.getBoolean(ALLOW_CHECKING_ACCEPT_ENCODING_XPATH, "client.xml", true);
        
        // First handle the archives listed under obnonor-client-archives:
        // deferred ones go on the classpath, the others become logical mappings.
        Element element = Configuration.getElement(OBNONOR_CLIENT_ARCHIVES_XPATH, "client.xml");
        // These archives are processed before client-classpath, so deferred ones sit ahead of the
        // classpath entries in search order.
        Vector children = element.getChildren();
        Enumeration archiveElements = children.elements();
        while (archiveElements.hasMoreElements())
        {
            Element archive = (Element)archiveElements.nextElement();
            if (ARCHIVE_LOCAL_NAME.equals(archive.getLocalName()))
            {
                String deferred = archive.getAttribute(DEFERRED_ATTRIBUTE);
                // Any value starting with t or T, such as true or True, counts as deferred. An
                // absent or other value makes a logical mapping instead.
                if ((deferred != null) && deferred.toLowerCase().startsWith("t"))
                {
                    try
                    {
                        addArchiveToClasspath(archive);
                    }
                    catch (IOException ex)
                    {
                        // A failure in this section aborts init. The client-classpath section
                        // below instead flags the status and continues.
                        throw new ClientClassServiceInitializationFailureException("archiveLoadFailure", archive.toXmlWithoutAutoAssignedIds(true), ex);
                    }
                }
                else
                {
                    try
                    {
                        addJarAliasMapping(archive);
                    }
                    catch (MalformedURLException ex)
                    {
                        throw new ClientClassServiceInitializationFailureException("archiveLoadFailure", archive.toXmlWithoutAutoAssignedIds(true), ex);
                    }
                }
            }
            else
            {
                // Unknown elements are logged and skipped without failing init.
                s_log.error(ResourceDictionary.getMessage(MSG_UNKNOWN_ELEMENT_IN_OBNONOR_CLIENT_ARCHIVES, ClientClassServiceImpl.class, archive.toString()));
            }
        }
        
        // Then handle the entries listed under client-classpath.
        element = Configuration.getElement(CLASSPATH_XPATH, "client.xml");
        children = element.getChildren();
        Enumeration childElements = children.elements();
        while (childElements.hasMoreElements())
        {
            Element child = (Element)childElements.nextElement();
            if (ARCHIVE_LOCAL_NAME.equals(child.getLocalName()))
            {
                try
                {
                    addArchiveToClasspath(child);
                }
                catch (IOException ex)
                {
                    // A bad classpath archive leaves the service running but marked as needing
                    // attention.
                    setStatus(ServiceStatus.NEEDS_ATTENTION);
                    s_log.error(ResourceDictionary.getMessage(MSG_INVALID_CLASSPATH_ENTRY, ClientClassServiceImpl.class, child.toXmlWithoutAutoAssignedIds(true)));
                }
            }
            else if (DIRECTORY_LOCAL_NAME.equals(child.getLocalName()))
            {
                addDirectoryToClasspath(child);
            }
            else if (PRE_LOADED_LOCAL_NAME.equals(child.getLocalName()))
            {
                // Archives nested in the pre-loaded element become logical mappings, like the
                // non-deferred archives above, but here a malformed URL is logged rather than
                // fatal.
                Vector archives = child.getChildren();
                Enumeration preLoadedElements = archives.elements();
                while (preLoadedElements.hasMoreElements())
                {
                    Element archive = (Element)preLoadedElements.nextElement();
                    if (ARCHIVE_LOCAL_NAME.equals(archive.getLocalName()))
                    {
                        try
                        {
                            addJarAliasMapping(archive);
                        }
                        catch (MalformedURLException ex)
                        {
                            setStatus(ServiceStatus.NEEDS_ATTENTION);
                            s_log.error(ResourceDictionary.getMessage(MSG_MALFORMED_URL_IN_PRE_LOADED, ClientClassServiceImpl.class, new String[]{ex.getMessage(), archive.toXmlWithoutAutoAssignedIds(true)}));
                        }
                    }
                    else
                    {
                        s_log.error(ResourceDictionary.getMessage(MSG_UNKNOWN_ELEMENT_IN_PRE_LOADED, ClientClassServiceImpl.class, archive.toXmlWithoutAutoAssignedIds(true)));
                    }
                }
            }
            else
            {
                s_log.error(ResourceDictionary.getMessage(MSG_UNKNOWN_ELEMENT_IN_CLASSPATH, ClientClassServiceImpl.class, child.toString()));
            }
        }
    }

    /** @inheritDoc
     */
    protected void deinit () throws ServiceException
    {
        // Removes entries and mappings entirely, unlike clearCache. A later init rebuilds them
        // from configuration.
        _classpath.clearEntries();
        _notFound.clear();
        _logicalNameToAvailableArchive.clear();
    }

    /** @inheritDoc
     */
    protected synchronized String getStatusDetails ()
    {
        // Builds three sections: logical mappings sorted by name with their entry descriptions,
        // then the classpath with each entry's cached names, then the not-found names in the set's
        // own unordered iteration.
        StringBuffer buff = new StringBuffer();

        buff.append(MSG_PRE_LOADED_HEADER).append(NEWLINE);
        ArrayList keys = new ArrayList();
        keys.addAll(_logicalNameToAvailableArchive.keySet());
        Collections.sort(keys);
        Iterator keyIterator = keys.iterator();
        while (keyIterator.hasNext())
        {
            String key = (String)keyIterator.next();
            ClasspathEntry entry = (ClasspathEntry)_logicalNameToAvailableArchive.get(key);
            buff.append(INDENT).append(key).append(" --> ").append(entry.getDescription()).append(NEWLINE);
        }

        buff.append(NEWLINE);

        buff.append(_classpath.getStatusDetails()).append(NEWLINE);

        buff.append(MSG_NOT_FOUND_HEADER).append(NEWLINE);
        Iterator notFoundIterator = _notFound.iterator();
        while (notFoundIterator.hasNext())
        {
            buff.append(INDENT).append(notFoundIterator.next()).append(NEWLINE);
        }

        return buff.toString();
    }

    /** @inheritDoc
     */
    public synchronized ClassData find (String name) throws ClassNotFoundException, IOException
    {
        // Null or whitespace-only names are rejected with IllegalArgumentException before the
        // meter starts, so such calls are neither timed nor recorded as misses.
        validateName(name);

        Token token = getPerformanceMeter().start(name);
        ClassData data = null;
        try
        {
            // Lookup order is logical mapping, then the plugin manager for nxplugin- names,
            // otherwise the classpath. A mapped name whose archive yields nothing still falls
            // through to one of the later two.
            if (_logicalNameToAvailableArchive.containsKey(name))
            {
                // An archive has been registered under this logical name...
                data = getArchiveFromLogicalName(name);
            }
            if ((data == null) && name.startsWith("nxplugin-"))
            {
                // We have a plugin resource to retrieve...
                data = getPluginResource(name);
            }
            else if (data == null)
            {
                data = _classpath.find(name);
            }

            if (data == null)
            {
                // Thrown inside the try so that the finally block below records the miss.
                throw new ClassNotFoundException(name);
            }

            return data;
        }
        finally
        {
            // Runs on every exit, including an IOException from an entry, where data stays null
            // and the name counts as not found. A miss is recorded only when the meter returned a
            // token. Example: a 512-byte com/x/A.class gives a token named from com/x/A.class and
            // 512.
            if ((data != null) && (token != null))
            {
                token.setName(CLASS_LOADED.format(new String[]{name, String.valueOf(data.getLength())}));
            }
            else if ((data == null) && (token != null))
            {
                _notFound.add(name);
                token.setName(CLASS_NOT_FOUND.format(new String[]{name}));
            }

            getPerformanceMeter().stop(token);
        }
    }

    /** @inheritDoc
     */
    public synchronized void clearCache()
    {
        // Drops the cached bytes in mapped archives and classpath entries and forgets past misses.
        // The entries and mappings themselves stay, so the next find rereads from the source.
        Token token = getPerformanceMeter().start("clearCache()");
        try
        {
            Iterator iterator = _logicalNameToAvailableArchive.values().iterator();
            while (iterator.hasNext())
            {
                ClasspathEntry entry = (ClasspathEntry)iterator.next();
                entry.clearCache();
            }

            _classpath.clearCaches();
            _notFound.clear();
        }
        finally
        {
            getPerformanceMeter().stop(token);
        }
    }

    /** @inheritDoc
     */
    public void addJarToClasspath (URL url)
    {
        // Entries added at runtime go after the configured ones, so they are searched last.
        _classpath.addEntry(new UrlJarEntry(url));
    }

    /** @inheritDoc
     */
    public void addDirectoryToClasspath (URL url)
    {
        // Appended after the configured entries, like addJarToClasspath.
        _classpath.addEntry(new UrlDirectoryEntry(url));
    }

    /** @inheritDoc
     */
    public void addLogicalMappingToArchive (String name, URL url)
    {
        try
        {
            // The two-argument constructor parses the URL immediately. On failure the exception is
            // logged and no mapping is added. Requesting the name itself returns the whole
            // archive.
            _logicalNameToAvailableArchive.put(name, new UrlJarEntry(url.toExternalForm(), name));
        }
        catch (MalformedURLException e)
        {
            getLog().exception(e);
        }
    }

    /**
     * Retrieves the <code>PluginManager</code> service via the
     * ServiceManager if it has not already been "discovered"...
     *
     * @return An instance of the PluginManager Service...
     */
    private synchronized PluginManager getPluginManager()
    {
        // Resolved once and kept, since the method is synchronized.
        if (_pluginManager == null)
        {
            _pluginManager = (PluginManager)ServiceManager.getServiceByInterface(PluginManager.class);
        }

        return _pluginManager;
    }
    
    private void validateName (String name)
    {
        // A name that trims to zero length, such as three spaces, is treated like null.
        if ((name == null) || (name.trim().length() == 0))
        {
            throw new IllegalArgumentException(MSG_EMPTY_OR_ZERO_LENGTH_RESOURCE_NAME);
        }
    }
    
    // returns null when the mapped entry has nothing under this name
    private ClassData getArchiveFromLogicalName (String name) throws ClassNotFoundException, IOException
    {
        // The caller has checked containsKey, so entry is non-null here. Alias entries are built
        // with this same name, so JarEntry.getUrl returns the archive's own URL and the whole
        // archive is returned, not a member.
        ClasspathEntry entry = (ClasspathEntry)_logicalNameToAvailableArchive.get(name);
        ClassData data = entry.find(name);
        if ((data != null) && s_log.isDebug())
        {
            s_log.debug(ResourceDictionary.getMessage(MSG_PRE_LOADED_JAR, ClientClassServiceImpl.class, new String[]{name, entry.getDescription()}));
        }
        
        return data;
    }
    
    /**
     * Retrieves a resource embedded in a Obnonor Plugin by splitting the
     * name into plugin and resource names, then using the PluginManager to
     * extract the resource bytes.
     *
     * @param name resource name of the form nxplugin-{plugin}/{resource}
     *
     * @return The ClassData returned by the PluginManager.
     */
    private ClassData getPluginResource (String name) throws ClassNotFoundException, IOException
    {
        // Splits at the first slash after the prefix: nxplugin-charts/img/a.png gives plugin
        // charts and resource img/a.png.
        String raw = name.substring("nxplugin-".length());
        int index = raw.indexOf("/");
        String pluginName = raw.substring(0, index);
        String resourceName = raw.substring(index + 1);
        
        if (getLog().isDebug())
        {
            getLog().debug(new StringBuffer().append("Requesting Plugin Resource \"").append(resourceName).append("\" from plugin \"").append(pluginName).append("\"").toString());
        }

        return getPluginManager().find(pluginName, resourceName);
    }

    private void addJarAliasMapping (Element archive) throws MalformedURLException
    {
        // Without a non-blank name attribute the element is logged and nothing is mapped, pack200
        // variant included.
        String name = archive.getAttribute(NAME_ATTRIBUTE);
        if ((name == null) || (name.trim().length() == 0))
        {
            s_log.error(ResourceDictionary.getMessage(MSG_NO_LOGICAL_NAME_ON_PRE_LOADED, ClientClassServiceImpl.class, archive.toString()));
            return;
        }
        
        // Handle the non-pack200 path first...
        String path = archive.getAttribute(PATH_ATTRIBUTE);
        // path takes precedence. When it is present, url is never read, which is why url stays
        // null for the check at the end.
        String url = null;
        if (path != null)
        {
            addFileAliasMapping(name, path);
        }
        else
        {
            url = archive.getAttribute(URL_ATTRIBUTE);
            if (url != null)
            {
                // The two-argument UrlJarEntry throws MalformedURLException here. It propagates
                // before the pack200 step runs.
                _logicalNameToAvailableArchive.put(name, new UrlJarEntry(url, name));
            }
        }
        
        // Handle the pack200 variant second...
        if (s_checkingAcceptionEncoding)
        {
            String pack200Path = archive.getAttribute(PACK200_PATH_ATTRIBUTE);
            // For name client.jar this key is client.jar.pack.gz. find serves it like any other
            // logical name.
            String pack200Name = new StringBuffer().append(name).append(PACK_GZ_EXTENSION).toString();
            if (pack200Path != null)
            {
                addFileAliasMapping(pack200Name, pack200Path);
            }
            else
            {
                String pack200Url = archive.getAttribute(PACK200_URL_ATTRIBUTE);
                if (pack200Url != null)
                {
                    _logicalNameToAvailableArchive.put(pack200Name, new UrlJarEntry(pack200Url, pack200Name));
                }
            }
        }
        
        // This check comes after the pack200 step, so a pack200 variant may already be mapped when
        // the main archive is not.
        if ((path == null) && (url == null))
        {
            s_log.error(ResourceDictionary.getMessage(MSG_ELEMENT_WITH_NO_PATH_OR_URL, ClientClassServiceImpl.class, new String[]{ARCHIVE_LOCAL_NAME, archive.toString()}));
            return;
        }
    }

    private void addFileAliasMapping (String name, String path)
    {
        // getRealPath returns null when the container cannot map the path onto the file system. A
        // readable regular file becomes a LocalJarEntry whose timestamp follows the file;
        // otherwise the archive is served through the servlet context.
        String realPath = _context.getRealPath(path);
        if (realPath != null)
        {
            File jarFile = new File(realPath);
            if (jarFile.exists() && jarFile.isFile() && jarFile.canRead())
            {
                _logicalNameToAvailableArchive.put(name, new LocalJarEntry(jarFile, name));
                return;
            }
        }
        // Not readable from the file system; resolve it through the servlet context instead.
        _logicalNameToAvailableArchive.put(name, new PathJarEntry(path, name));
    }
    
    private void addArchiveToClasspath (Element archive) throws MalformedURLException, IOException
    {
        // path is tried first. url is read when path is absent or when the path attempt reports
        // false, which happens only when converting the context URL fails. If neither works, the
        // element is logged, not thrown.
        boolean done = false;
        String path = archive.getAttribute(PATH_ATTRIBUTE);
        if (path != null) done = addPathBasedArchiveToClasspath(path);
        if (!done)
        {
            String url = archive.getAttribute(URL_ATTRIBUTE);
            done = addUrlBasedArchiveToClasspath(url);
        }
        
        if (!done)
        {
            s_log.error(ResourceDictionary.getMessage(MSG_ELEMENT_WITH_NO_PATH_OR_URL, ClientClassServiceImpl.class, new String[]{ARCHIVE_LOCAL_NAME, archive.toString()}));
        }
    }

    private boolean addUrlBasedArchiveToClasspath (String url)
    {
        // The URL string is stored unparsed, so a malformed value surfaces as
        // MalformedURLException only when the entry is first searched.
        if (url != null)
        {
            _classpath.addEntry(new UrlJarEntry(url));
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean addPathBasedArchiveToClasspath (String path) throws IOException
    {
        // A readable regular file on disk becomes a LocalJarEntry, with timestamps taken from the
        // file.
        String realPath = _context.getRealPath(path);
        if (realPath != null)
        {
            File jarFile = new File (realPath);
            if (jarFile.exists() && jarFile.isFile() && jarFile.canRead())
            {
                _classpath.addEntry(new LocalJarEntry(jarFile));
                return true;
            }
        }

        //Was unable to access the archive directly from the file system
        //Will resolve the archive through the servlet context instead
        JarEntry entry = new PathJarEntry(path);
        // A PathJarEntry is built first to obtain the archive's URL from the servlet context.
        URL baseUrl = entry.getBaseUrl();
        URL convertedUrl = null;
        try
        {
          // The container's temporary directory comes from the standard
          // javax.servlet.context.tempdir attribute. A non-null result replaces the path entry
          // with a URL entry whose logical name is the path; a null result keeps the path entry.
          convertedUrl = ArchiveUtils.makeArchiveSafeUrl(baseUrl,
                                                         (File) _context.getAttribute("javax.servlet.context.tempdir"),
                                                         true);
        }
        catch(NullPointerException e)
        {
          // Any NullPointerException during conversion marks the entry invalid. Returning false
          // lets addArchiveToClasspath fall back to the url attribute.
          s_log.error(ResourceDictionary.getMessage(MSG_INVALID_CLASSPATH_ENTRY, ClientClassServiceImpl.class, new String[]{path}));
          return false;
        }

        if (convertedUrl != null)
        {
            entry = new UrlJarEntry(convertedUrl.toExternalForm(), path);
        }
        _classpath.addEntry(entry);
        return true;
    }

    private void addDirectoryToClasspath (Element directory)
    {
        // Follows the same preference as archives: a readable local directory, else a WAR
        // directory resolved through the context, else a url. An error is logged only when neither
        // attribute exists.
        String path = directory.getAttribute(PATH_ATTRIBUTE);
        if (path != null)
        {
            String realPath = _context.getRealPath(path);
            if (realPath != null)
            {
                File dir = new File(realPath);
                if (dir.exists() && dir.isDirectory() && dir.canRead())
                {
                    _classpath.addEntry(new LocalDirectoryEntry(dir));
                    return;
                }
            }
            _classpath.addEntry(new WarDirectoryEntry(path));
            return;
        }

        String url = directory.getAttribute(URL_ATTRIBUTE);
        if (url != null)
        {
            _classpath.addEntry(new UrlDirectoryEntry(url));
            return;
        }

        s_log.error(ResourceDictionary.getMessage(MSG_ELEMENT_WITH_NO_PATH_OR_URL, ClientClassServiceImpl.class, new String[]{DIRECTORY_LOCAL_NAME, directory.toString()}));
    }

    /**
     * Holds one resource's bytes, read eagerly by the constructor, together with the timestamp the
     * owning entry reported at load time. Entries compare that timestamp with a fresh one to
     * decide whether the bytes are still current.
     */
    private static final class Definition
    {
        private long _timestamp = -1;
        private String _name = null;
        private byte[] _bytes = null;
        private String _externalizedUrl = null;

        public Definition (String name, long timestamp, URL url) throws IOException
        {
            this._name = name;
            this._timestamp = timestamp;
            // Kept as its external form and rebuilt by getUrl, which logs and returns null if the
            // rebuilt form fails to parse.
            this._externalizedUrl = url.toExternalForm();
            this._bytes = getBytes(url);
        }

        public long getTimestamp ()
        {
            return this._timestamp;
        }

        public String getName ()
        {
            return this._name;
        }

        public byte[] getBytes ()
        {
            return this._bytes;
        }

        public URL getUrl()
        {
            try
            {
                return new URL(this._externalizedUrl);
            }
            catch (MalformedURLException e)
            {
                s_log.exception(ResourceDictionary.getMessage(MSG_EXTERNALIZED_URL_MALFORMED, ClientClassServiceImpl.class, this._externalizedUrl), e);
                return null;
            }
        }

        private byte[] getBytes (URL url) throws IOException
        {
            InputStream input = null;
            try
            {
                // Caching is turned off on the connection so that a reload after a timestamp
                // change reads the current content.
                URLConnection connection = url.openConnection();
                connection.setUseCaches(false);
                input = connection.getInputStream();

                int length = connection.getContentLength();
                // A known content length sizes the output buffer exactly. -1 means the length is
                // unknown; the buffer then starts at 4096 bytes and grows as needed.
                ByteArrayOutputStream baos = new ByteArrayOutputStream((length == -1) ? 4096 : length);

                // The 16 KB read buffer is borrowed from the shared pool and returned in the
                // finally block, even when a read fails.
                byte[] buffer = ByteBufferPool.checkout(16 * 1024);
                try
                {
                    int read = -1;
                    while ((read = input.read(buffer, 0, buffer.length)) != -1)
                    {
                        baos.write(buffer, 0, read);
                    }
                }
                finally
                {
                    ByteBufferPool.checkin(buffer);
                }

                return baos.toByteArray();
            }
            finally
            {
                // A failure to close is logged, not thrown, so it never replaces the returned
                // bytes or an earlier exception.
                if (input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {
                        s_log.exception(e);
                    }
                }
            }
        }
    }

    /**
     * Ordered list of entries. find asks each one in turn and returns the first non-null result,
     * so an earlier entry shadows a later one with the same name.
     */
    private static final class Classpath
    {
        private List _entries = new ArrayList(16);

        public void addEntry (ClasspathEntry entry)
        {
            this._entries.add(entry);
        }

        public void removeEntry (ClasspathEntry entry)
        {
            this._entries.remove(entry);
        }

        public void clearEntries()
        {
            _entries.clear();
        }

        /**
         * Empties each entry's cache but keeps the entries themselves.
         */
        public void clearCaches()
        {
            Iterator iterator = _entries.iterator();
            while (iterator.hasNext())
            {
                ClasspathEntry entry = (ClasspathEntry)iterator.next();
                entry.clearCache();
            }
        }

        public ClassData find (String name) throws IOException
        {
            ClassData data = null;

            Iterator iterator = _entries.iterator();
            while (iterator.hasNext() && (data == null))
            {
                ClasspathEntry entry = (ClasspathEntry)iterator.next();
                data = entry.find(name);
            }

            return data;
        }

        /**
         * Concatenates the header and each entry's toString, which already supplies its own
         * indentation and blank lines.
         */
        public String getStatusDetails ()
        {
            StringBuffer buff = new StringBuffer(MSG_CLASSPATH_HEADER);
            buff.append(NEWLINE);

            Iterator iterator = _entries.iterator();
            while(iterator.hasNext())
            {
                ClasspathEntry entry = (ClasspathEntry)iterator.next();
                buff.append(entry.toString());
            }

            return buff.toString();
        }
    }

    /**
     * Base of every lookup source. Subclasses supply the URL for a name and a description; this
     * class reads the bytes, caches one Definition per name, and judges staleness by comparing the
     * cached timestamp with getTimestamp.
     */
    private abstract static class ClasspathEntry
    {
        private Map _nameToCachedDefinition = new HashMap();
        /**
         * Shared default for every name in the entry, unless a subclass overrides getTimestamp.
         */
        private long _timestamp = s_serviceStart;

        public abstract URL getUrl (String name) throws MalformedURLException;
        protected abstract String getDescription ();

        public ClasspathEntry ()
        {}

        public ClassData find (String name) throws IOException
        {
            // The cache map is its own lock, so concurrent finds on the same entry run one at a
            // time.
            synchronized (this._nameToCachedDefinition)
            {
                if (this._nameToCachedDefinition.containsKey(name))
                {
                    Definition def = (Definition)this._nameToCachedDefinition.get(name);

                    // Example with a LocalJarEntry: a definition cached at 1000 becomes stale when
                    // the jar is rewritten with modification time 2000, since 1000 >= 2000 fails.
                    // A jar entry then empties its whole cache; a local directory drops only this
                    // name.
                    if (isUpToDate(def))
                    {
                        if (s_log.isDebug())
                        {
                            s_log.debug(ResourceDictionary.getMessage(MSG_USING_CACHED_DEFINITION, ClientClassServiceImpl.class, name));
                        }

                        return new ClassData(name, def.getBytes(), def.getTimestamp());
                    }
                    else if (isEverythingInEntryOutOfDateIfOneResourceIs())
                    {
                        if (s_log.isDebug())
                        {
                            s_log.debug(ResourceDictionary.getMessage(MSG_CLEAR_CACHED_RESOURES_IN_ENTRY, ClientClassServiceImpl.class, new String[]{name, getDescription()}));
                        }

                        this._nameToCachedDefinition.clear();
                    }
                    else
                    {
                        this._nameToCachedDefinition.remove(name);
                    }
                }

                // A stale or uncached name is loaded fresh. A null result means this entry lacks
                // the name; nothing is cached, so a later request tries again.
                Definition def = getDefinition(name);
                if (def == null)
                {
                    return null;
                }

                if (s_log.isDebug())
                {
                    s_log.debug(ResourceDictionary.getMessage(MSG_LOADING_DEFINITION, ClientClassServiceImpl.class, name));
                }

                this._nameToCachedDefinition.put(name, def);
                return new ClassData(name, def.getBytes(), def.getTimestamp());
            }
        }

        public void clearCache ()
        {
            this._nameToCachedDefinition.clear();
        }

        /**
         * FileNotFoundException means the name is absent here and yields null, so the classpath
         * moves on to the next entry. Any other IOException propagates to the caller of find.
         */
        public Definition getDefinition (String name) throws IOException
        {
            URL url = getUrl(name);
            if (url == null)
            {
                return null;
            }

            try
            {
                return new Definition(name, getTimestamp(name), url);
            }
            catch (FileNotFoundException e)
            {
                if (s_log.isDebug())
                {
                    s_log.debug(ResourceDictionary.getMessage(MSG_NOT_FOUND_IN_ENTRY, ClientClassServiceImpl.class, new String[]{name, getDescription()}));
                }

                return null;
            }
            catch (IOException e)
            {
                throw e;
            }
        }

        /**
         * Returns the service start time for every name, so cached definitions never look stale
         * unless a subclass overrides this.
         */
        protected long getTimestamp (String name)
        {
            return this._timestamp;
        }

        /**
         * The default false means a stale definition evicts only its own name.
         */
        protected boolean isEverythingInEntryOutOfDateIfOneResourceIs ()
        {
            return false;
        }

        private boolean isUpToDate (Definition def)
        {
            return (def.getTimestamp() >= getTimestamp(def.getName()));
        }

        /*
         *     {description}
         *         MyClassA
         *         MyClassB
         */
        public String toString()
        {
            // Lists the cached names sorted, or a nothing-loaded line when the cache is empty.
            // Used by Classpath.getStatusDetails.
            StringBuffer buff = new StringBuffer();
            buff.append(INDENT).append(getDescription())
                .append(NEWLINE);

            List definitions = new ArrayList();
            definitions.addAll(this._nameToCachedDefinition.values());

            if (definitions.size() == 0)
            {
                buff.append(INDENT).append(INDENT).append(MSG_NOTHING_LOADED_FROM_ENTRY)
                    .append(NEWLINE)
                    .append(NEWLINE);

                return buff.toString();
            }

            Collections.sort(definitions, new Comparator()
            {
                public int compare (Object o, Object t)
                {
                    Definition one = (Definition)o;
                    Definition two = (Definition)t;

                    return one.getName().compareTo(two.getName());
                }
            });

            Iterator definitionIterator = definitions.iterator();
            while (definitionIterator.hasNext())
            {
                Definition def = (Definition)definitionIterator.next();

                buff.append(INDENT).append(INDENT).append(def.getName())
                    .append(NEWLINE);
            }

            buff.append(NEWLINE);

            return buff.toString();
        }
    }

    /**
     * Directory addressed by a base URL. Each name is appended to the base string as given, so
     * names resolve under the base only if it ends with a slash.
     */
    private static class UrlDirectoryEntry extends ClasspathEntry
    {
        private static final String SUFFIX = ResourceDictionary.getMessage(MSG_URL_SUFFIX, ClientClassServiceImpl.class, "directory");
        private String _baseUrl = null;

        public UrlDirectoryEntry (URL baseUrl)
        {
            this._baseUrl = baseUrl.toExternalForm();
        }

        public UrlDirectoryEntry (String baseUrl)
        {
            this._baseUrl = baseUrl;
        }

        /**
         * Example: a/%2E%2E/b lowercases to a/%2e%2e/b and becomes a/../b; wrapped as /a/../b/ it
         * contains /../, so null is returned and find treats the name as absent here. The wrapping
         * slashes also catch a leading or trailing .. segment.
         */
        public URL getUrl (String name) throws MalformedURLException
        {
            // The URL handler decodes escapes, so a ".." segment, plain or escaped, would leave the directory.
            if (("/" + name.toLowerCase().replace("%2e", ".").replace("%2f", "/") + "/").indexOf("/../") != -1)
            {
                return null;
            }
            return new URL(new StringBuffer().append(this._baseUrl).append(name).toString());
        }

        protected String getDescription ()
        {
            StringBuffer buff = new StringBuffer(this._baseUrl.length() + SUFFIX.length());
            buff.append(this._baseUrl)
                .append(SUFFIX);

            return buff.toString();
        }

        protected String getBaseUrl()
        {
            return this._baseUrl;
        }
    }
                                                                                
    /**
     * Directory inside the web application. The base path is kept in the inherited field, and
     * names resolve through ServletContext.getResource rather than as a URL.
     */
    private final static class WarDirectoryEntry extends UrlDirectoryEntry
    {
        private static final String SUFFIX = ResourceDictionary.getMessage(MSG_PATH_SUFFIX, ClientClassServiceImpl.class, "directory");
        private ServletContext _context = null;

        public WarDirectoryEntry (String basePath)
        {
            super(basePath);
            this._context = ContextHome.getServletContext();
        }

        public URL getUrl (String name) throws MalformedURLException
        {
            // Both paths are normalized so that dot segments collapse before the prefix test. For
            // base /WEB-INF/classes/ and name ../web.xml the path becomes /WEB-INF/web.xml, which
            // lacks the base prefix, so null is returned. The length test rejects a name that
            // resolves to the base itself.
            String path = normalizePath(new StringBuffer().append(getBaseUrl())
                                                .append(name)
                                                .toString());
            String basePath = normalizePath(getBaseUrl());
            if ((path == null) || (basePath == null))
            {
                return null;
            }
            if (!basePath.endsWith("/"))
            {
                basePath = basePath + "/";
            }
            if (!path.startsWith(basePath) || (path.length() <= basePath.length()))
            {
                return null;
            }
            return this._context.getResource(path);
        }

        private static String normalizePath (String path)
        {
            try
            {
                // A syntax error yields null, which getUrl treats as not found.
                return new URI(null, null, path, null).normalize().getPath();
            }
            catch (URISyntaxException e)
            {
                return null;
            }
        }

        protected String getDescription ()
        {
            StringBuffer buff = new StringBuffer(getBaseUrl().length() + SUFFIX.length());
            buff.append(getBaseUrl())
                .append(SUFFIX);

            return buff.toString();
        }
    }

    /**
     * File system directory whose files carry their own modification times. A changed file
     * therefore invalidates only its own cached definition.
     */
    private final static class LocalDirectoryEntry extends ClasspathEntry
    {
        private static final String SUFFIX = ResourceDictionary.getMessage(MSG_PATH_AS_FILE_SUFFIX, ClientClassServiceImpl.class, "directory");
        private File _dir = null;

        public LocalDirectoryEntry (File dir)
        {
            this._dir = dir;
        }

        public URL getUrl (String name) throws MalformedURLException
        {
            File f = getFile(name);

            if (f != null)
            {
                // Reached only for a readable regular file inside the directory, as checked by
                // getFile.
                return f.toURL();
            }

            if (s_log.isDebug())
            {
                s_log.debug(ResourceDictionary.getMessage(MSG_NOT_FOUND_IN_ENTRY, ClientClassServiceImpl.class, new String[]{name, getDescription()}));
            }

            return null;
        }

        protected String getDescription ()
        {
            String path = this._dir.getAbsolutePath();
            StringBuffer buff = new StringBuffer(path.length() + SUFFIX.length());
            buff.append(path)
                .append(SUFFIX);

            return buff.toString();
        }

        /**
         * Each file reports its own modification time, so editing one class reloads just that
         * class on its next request.
         */
        public long getTimestamp (String name)
        {
            File f = getFile(name);
            if (f != null)
            {
                return f.lastModified();
            }

            // A missing file is never cached, so any timestamp will do.
            return System.currentTimeMillis();
        }

        /**
         * Returns the file only when it lies inside the directory and is a readable regular file.
         * Otherwise it returns null, which getUrl and getTimestamp both treat as absent.
         */
        private File getFile (String name)
        {
            File f = new File(this._dir, name);
            if (isWithinDirectory(f) && f.exists() && f.isFile() && f.canRead())
            {
                return f;
            }
            else
            {
                return null;
            }
        }

        /**
         * Compares normalized absolute URI paths. With directory /app/classes, the name ../secret
         * normalizes to /app/secret, which lies outside /app/classes/, so it is rejected. A name
         * that resolves to the directory itself fails the length test.
         */
        private boolean isWithinDirectory (File f)
        {
            String dirPath = this._dir.getAbsoluteFile().toURI().normalize().getPath();
            if (!dirPath.endsWith("/"))
            {
                dirPath = dirPath + "/";
            }
            String filePath = f.getAbsoluteFile().toURI().normalize().getPath();
            return filePath.startsWith(dirPath) && (filePath.length() > dirPath.length());
        }
    }

    /**
     * Archive source. A name equal to the optional logical name returns the archive URL itself;
     * any other name becomes a jar: URL for the member inside it.
     */
    private abstract static class JarEntry extends ClasspathEntry
    {
        private static final MessageFormat JAR_ENTRY_URL = new MessageFormat("jar:{0}!/{1}");

        private String _name = null;

        public JarEntry ()
        {}

        public JarEntry (String name)
        {
            this._name = name;
        }

        protected abstract URL getBaseUrl () throws MalformedURLException;

        /**
         * Example: base file:/app/lib/a.jar and name com/x/A.class give
         * jar:file:/app/lib/a.jar!/com/x/A.class.
         */
        public URL getUrl (String name) throws MalformedURLException
        {
            URL base = getBaseUrl();
            // A null base, as when the context has no resource at the path, makes every name
            // absent from this entry.
            if (base == null)
            {
                return null;
            }

            if (name.equals(this._name))
            {
                // We aren't asking for an entry from the jar but the jar itself...
                return base;
            }

            // When we're here were asking for an entry within the jar...
            return new URL(JAR_ENTRY_URL.format(new String[]{base.toExternalForm(), name}));
        }

        /**
         * All members come from one archive, so when one member is stale the whole cache is
         * cleared.
         */
        protected boolean isEverythingInEntryOutOfDateIfOneResourceIs ()
        {
            return true;
        }
    }

    /**
     * Archive at an absolute URL string, parsed into a URL again on every lookup.
     */
    private final static class UrlJarEntry extends JarEntry
    {
        private static final String SUFFIX = ResourceDictionary.getMessage(MSG_URL_SUFFIX, ClientClassServiceImpl.class, "archive");
        private String _url = null;

        public UrlJarEntry (URL url)
        {
            this._url = url.toExternalForm();
        }

        public UrlJarEntry (String url)
        {
            this._url = url;
        }

        public UrlJarEntry (String url, String name) throws MalformedURLException
        {
            super(name);
            this._url = url;
            getBaseUrl(); // Fails early on a malformed URL.
        }

        protected String getDescription ()
        {
            StringBuffer buff = new StringBuffer(this._url.length() + SUFFIX.length());
            buff.append(this._url)
                .append(SUFFIX);

            return buff.toString();
        }

        protected URL getBaseUrl () throws MalformedURLException
        {
            return new URL(this._url);
        }
    }

    /**
     * Archive at a context-relative path, resolved through the servlet context on each lookup. It
     * therefore follows whatever the container serves at that path.
     */
    private final static class PathJarEntry extends JarEntry
    {
        private static final String SUFFIX = ResourceDictionary.getMessage(MSG_PATH_SUFFIX, ClientClassServiceImpl.class, "archive");
        private String _path = null;
        private ServletContext _context = null;

        public PathJarEntry (String path)
        {
            this._path = path;
            this._context = ContextHome.getServletContext();
        }

        public PathJarEntry (String path, String name)
        {
            super(name);
            this._path = path;
            this._context = ContextHome.getServletContext();
        }

        protected String getDescription ()
        {
            StringBuffer buff = new StringBuffer(this._path.length() + SUFFIX.length());
            buff.append(this._path)
                .append(SUFFIX);

            return buff.toString();
        }

        /**
         * getResource returns null when nothing exists at the path, and JarEntry.getUrl turns that
         * into not found. The servlet API throws MalformedURLException for a path that does not
         * begin with a slash.
         */
        protected URL getBaseUrl () throws MalformedURLException
        {
            return this._context.getResource(this._path);
        }
    }

    /**
     * Archive file on disk. Every member reports the jar's modification time, so rewriting the
     * file makes all cached members stale together.
     */
    private final static class LocalJarEntry extends JarEntry
    {
        private static final String SUFFIX = ResourceDictionary.getMessage(MSG_PATH_AS_FILE_SUFFIX, ClientClassServiceImpl.class, "archive");
        private File _jar = null;

        public LocalJarEntry (File jar)
        {
            this._jar = jar;
        }

        public LocalJarEntry (File jar, String name)
        {
            super(name);
            this._jar = jar;
        }

        protected String getDescription ()
        {
            String path = this._jar.getAbsolutePath();
            StringBuffer buff = new StringBuffer(path.length() + SUFFIX.length());
            buff.append(path)
                .append(SUFFIX);

            return buff.toString();
        }

        public URL getBaseUrl () throws MalformedURLException
        {
            return this._jar.toURL();
        }

        public long getTimestamp(String name)
        {
            return this._jar.lastModified();
        }
    }
}
