/*
 * Keeps a locally installed copy of a server-hosted desktop client up to date and builds the class
 * loaders that run it. install first runs updateApplication, which fetches the deployment
 * manifest, stages every listed file into a Temp cache and then swaps Temp into the live Files
 * directory by renaming. It then runs initializeApplication, which rereads the manifest and client
 * configuration from Files, merges their parameters into the caller's table and builds the main
 * LocalClassLoader with classpath entries and plugins. The classpath list, plugin counter, failure
 * flag and progress window are instance state shared across these steps.
 */
package com.obnonor.client.desktop;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.common.util.ArchiveUtils;
import com.obnonor.common.util.ClientParameters;
import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class InstalledApplication
{
  /**
   * Shared formatter for If-Modified-Since values; the static block sets its zone to GMT so the
   * appended " GMT" suffix is true.
   */
  private static SimpleDateFormat s_dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
  /**
   * Used as a key into the installed cache, not as a network address; the server copy arrives as a
   * manifest configuration entry.
   */
  private static final String OBNONOR_DESKTOP_CLIENT = "/WEB-INF/obnonor-desktop-client.xml";
  /**
   * Serves both as the request alias for the manifest and as the cache key under which the
   * manifest is stored, so loadDocument can read it back after the swap.
   */
  private static final String DEPLOYMENT_SERVLET = "/DesktopManifestServlet";
  private static final String LAST_MODIFIED_ATTRIBUTE = "lastModified";

  /**
   * Relative paths gathered from classpath resources in initializeApplication, later resolved
   * under the Files directory.
   */
  private Vector _classpathEntries = new Vector();

  private static final String[] PLUGIN_DIRECTORIES;

  private static final XPath XPATH_DEPLOYMENT_RESOURCES;
  private static final XPath XPATH_DEPLOYMENT_PARAMS;
  private static final XPath XPATH_OBNONOR_DESKTOP_CLIENT;
  private static final XPath XPATH_CLIENT_JAR;

  /**
   * Files holds the live installation and Temp the staging copy that replaces it after a complete
   * download.
   */
  private static final String FILE_DIRECTORY = "Files";
  private static final String TEMP_DIRECTORY = "Temp";

  private DiskCache _installedFiles;
  private DiskCache _tempFiles;
  private String _installedDirectory;

  private LocalClassLoader _localClassLoader;
  private ClientSessionImpl _session;
  /**
   * Numbers plugin keys in launch order; it advances only for accepted zip or jar plugins.
   */
  private int _pluginIndex = 0;
  /**
   * Set by parseServerDeploymentInfo when any file fails, and checked by updateApplication before
   * it touches the live directory.
   */
  private boolean _installFailed = false;

  /**
   * Both caches live under the given directory, for example base/Files and base/Temp.
   */
  public InstalledApplication(ClientSessionImpl s, String installedDirectory) throws Exception
  {
    _session = s;
    _installedDirectory = installedDirectory;
    _installedFiles = new DiskCache(_installedDirectory + File.separator + FILE_DIRECTORY);
    _tempFiles = new DiskCache(_installedDirectory + File.separator + TEMP_DIRECTORY);
  }

  /**
   * Leaves the directory and both caches unset, so only createEmptyClassLoader and
   * addPluginAtRuntime can be used after this form.
   */
  public InstalledApplication(ClientSessionImpl s) throws Exception
  {
    _session = s;
  }

  /**
   * Reads the installed client configuration; server and initial-page are always read, while
   * context-path-override and window-title are added as appcontext and window-title only when
   * present.
   */
  public void initializeParams(Hashtable params)
    throws IOException, ParserException
  {
    Document d = loadDocument(OBNONOR_DESKTOP_CLIENT);
    if (d == null)throw new FileNotFoundException(OBNONOR_DESKTOP_CLIENT);

    XPath p = XPathFactory.createXPath("//server");
    Element value = p.evaluateAsElement(d);
    params.put("server", value.getFirstTextChild());

    p = XPathFactory.createXPath("//initial-page");
    value = p.evaluateAsElement(d);
    params.put("initialPage", value.getFirstTextChild());

    p = XPathFactory.createXPath("//context-path-override");
    value = p.evaluateAsElement(d);
    if (value != null)
    {
      params.put("appcontext", value.getFirstTextChild());
    }

    p = XPathFactory.createXPath("//window-title");
    value = p.evaluateAsElement(d);
    if (value != null)
    {
      params.put("window-title", value.getFirstTextChild());
    }
  }

  /**
   * Installs a loader with no URLs as the session bean loader, so runtime plugins can be added
   * without a prior install.
   */
  public void createEmptyClassLoader()
  {
    _localClassLoader = LocalClassLoader.createLocalClassLoader(getClass().getClassLoader());
    _session.setBeanLoader(_localClassLoader);
  }

  /**
   * A null parameter table tells addPlugin to load the plugin into the session at once instead of
   * recording a plugin key.
   */
  public void addPluginAtRuntime(File f) throws IOException
  {
    addPlugin(f, null);
  }

  /**
   * A failed update is logged and initialization still runs against whatever is already in Files;
   * hideProgress closes the window opened while downloading.
   */
  public void install(Hashtable startParams)
  {
    try
    {
      updateApplication();
    }
    catch (ParserException ex)
    {
      Logs.getInstallLog().exception(ex);
    }
    catch (IOException ex)
    {
      Logs.getInstallLog().exception(ex);
    }

    try
    {
      initializeApplication(startParams);
    }
    catch (ParserException ex)
    {
      Logs.getInstallLog().exception(ex);
    }
    catch (IOException ex)
    {
      Logs.getInstallLog().exception(ex);
    }

    hideProgress();
  }

  public ClassLoader getLocalClassLoader()
  {
    return _localClassLoader;
  }

  /**
   * Both documents are read from the installed cache, so this depends on updateApplication having
   * placed the manifest there on some run.
   */
  private void initializeApplication(Hashtable startParams)
    throws IOException, ParserException
  {
    Document desktopClientDocument = loadDocument(
      OBNONOR_DESKTOP_CLIENT);
    Document deploymentDocument = loadDocument(DEPLOYMENT_SERVLET);

    //Now get the params for launching the application
    Vector v = XPATH_DEPLOYMENT_PARAMS.evaluate(deploymentDocument);
    for (int i = 0; i < v.size(); i++)
    {
      Element paramElement = (Element)v.elementAt(i);
      String name = paramElement.getAttribute("name");
      String value = paramElement.getAttribute("value");
      // The plugin-key- prefix is reserved for keys that addPlugin writes, so manifest parameters
      // with that prefix are dropped.
      if (!name.startsWith("plugin-key-"))
      {
        startParams.put(name, value);
      }
    }

    //Collect the classpath entries from the resources
    v = XPATH_DEPLOYMENT_RESOURCES.evaluate(deploymentDocument);
    for (int i = 0; i < v.size(); i++)
    {
      Element resource = (Element)v.elementAt(i);
      String isClasspathResource = resource.getAttribute("isClasspathResource");
      String classpathRoot = resource.getAttribute("classpathRoot");
      String path = resource.getAttribute("path");

      // A classpath resource without classpathRoot uses its own path, so a resource at lib/a.jar
      // adds lib/a.jar.
      if ("true".equals(isClasspathResource))
      {
        if (classpathRoot == null)
        {
          classpathRoot = path;
        }
        _classpathEntries.addElement(classpathRoot);
      }
    }

    //Add the client xml file
    Configuration.addConfiguration("client.xml", desktopClientDocument);

    ClientParameters clientParameters = new ClientParameters();
    clientParameters.init();
    Hashtable clientXmlParams = clientParameters.getParameters();

    // Client parameters are copied after the manifest parameters, so a key present in both ends up
    // with the client value.
    Enumeration keys = clientXmlParams.keys();
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      Object value = clientXmlParams.get(key);
      startParams.put(key, value);
    }

    // Plugin keys are written into startParams here, after all other parameters.
    initializeClassLoader(
      startParams);

    hideProgress();
  }

  /**
   * Compares the server's client version with the running build and fetches or selects a matching
   * client jar; every error is logged and none propagates.
   */
  private void updateObnonorClientJar(Document deploymentDocument)
  {
    //check if my Jar outdated
    Element jarElement = XPATH_CLIENT_JAR.evaluateAsElement(deploymentDocument);
    String majorVersion = deploymentDocument.getRootElement().getAttribute("majorVersion");
    String minorVersion = deploymentDocument.getRootElement().getAttribute("minorVersion");
    String maintenanceVersion = deploymentDocument.getRootElement().getAttribute("maintenanceVersion");
    String buildNumber = deploymentDocument.getRootElement().getAttribute("buildNumber");
    String newVersion = majorVersion + "." + minorVersion + "." + maintenanceVersion + "." + buildNumber;
    File desktopClientRoot = new File(_installedDirectory,
      ".." + File.separator +
      ".." + File.separator +
      "Obnonor" + File.separator +
      "client" + File.separator +
      "desktopclient");
    File clientDirectory = new File(desktopClientRoot,
      newVersion +  File.separator);
    File desktopClientFile = new File(clientDirectory, "obnonor-desktop-client.jar");
    PropertiesLoader.load("com/obnonor/server/buildnum.properties");
    String VERSION_MAJOR = PropertiesLoader.getProperty("Obnonor.version.major");
    String VERSION_MINOR = PropertiesLoader.getProperty("Obnonor.version.minor");
    String VERSION_MAINTENANCE = PropertiesLoader.getProperty("Obnonor.version.maintenance");
    String BUILD_NUMBER = PropertiesLoader.getProperty("Obnonor.build.number");
    String currentVersion = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_MAINTENANCE + "." + BUILD_NUMBER;

    DiskCache versionDiskCache = null;
    try
    {
      // Rejects versions that would resolve outside desktopclient, such as one containing a ..
      // segment, before anything is written.
      if (!isWithin(desktopClientRoot, clientDirectory))
      {
        throw new IOException("Invalid client version: " + newVersion);
      }
      versionDiskCache = new DiskCache(_installedDirectory);
    }
    catch (IOException e)
    {
      Logs.getInstallLog().exception(e);
      return;
    }

    if (currentVersion.equals(newVersion))
    {
      return;
    }

    // A jar already present for that version needs no download; only version.txt in the install
    // directory is rewritten.
    if (desktopClientFile.exists())
    {
      try
      {
        versionDiskCache.putBytes("version.txt", newVersion.getBytes());
        JOptionPane.showMessageDialog(null, "Client version was switched to " + newVersion + " you should probably restart your application.");
      }
      catch (IOException e)
      {
        Logs.getInstallLog().exception(e);
      }
      return;
    }

    try
    {
      JOptionPane.showMessageDialog(null, "A new client version " + newVersion + " is available and needs to be downloaded");

      NetService netService = _session.getNetService();
      String url = jarElement.getAttribute("url");
      HttpRequest r = netService.createHttpRequest(url);

      HttpResponse response = netService.retrieve(r);
      byte[] bytes = response.getContent();
      DiskCache desktopClientDiskCache = new DiskCache(clientDirectory);
      // version.txt is written only after the jar is stored, so it never names a version whose jar
      // was not saved.
      if (bytes != null)
      {
        desktopClientDiskCache.putBytes("obnonor-desktop-client.jar", bytes);
        versionDiskCache.putBytes("version.txt", newVersion.getBytes());
        JOptionPane.showMessageDialog(null, "Client version was updated to " + newVersion + " you should probably restart your application.");
      }

    }

    catch (IOException e)
    {
      Logs.getInstallLog().exception(e);
    }
    catch (NetServiceException e)
    {
      Logs.getInstallLog().exception(e);
    }

  }

  /**
   * Returns early when the server is unreachable or the local configuration timestamp is at least
   * the server's, leaving Files untouched.
   */
  private void updateApplication()
    throws ParserException, IOException
  {
    NetService netService = _session.getNetService();

    //try to contact the server to get the deployment params
    Document deploymentDocument = null;
    HttpResponse deploymentFile = null;
    try
    {
      HttpRequest r = netService.createHttpRequest(DEPLOYMENT_SERVLET);
      deploymentFile = netService.retrieve(r);
      InputStreamReader reader = new InputStreamReader(deploymentFile.getInputStream());
      deploymentDocument = ParserFactory.getParser().parseXml(reader);
      reader.close();

      Element desktopClientXmlElement = XPATH_OBNONOR_DESKTOP_CLIENT.evaluateAsElement(deploymentDocument);
      String lastModifiedString = desktopClientXmlElement.getAttribute(LAST_MODIFIED_ATTRIBUTE);
      // The configuration entry's timestamp stands for the whole application; a newer value
      // triggers a full restage of every resource.
      long lastModified = new Long(lastModifiedString).longValue();
      long localLastModified = _installedFiles.getLastModified(OBNONOR_DESKTOP_CLIENT);
      if (localLastModified >= lastModified)return;
    }
    catch (NetServiceException e)
    {
      Logs.getInstallLog().exception(e);
      JOptionPane.showMessageDialog(null, "Could not contact server, using cached application");
      return;
    }

    // The raw manifest goes into Temp so it becomes part of Files after the swap, where
    // initializeApplication loads it.
    _tempFiles.putBytes(DEPLOYMENT_SERVLET, deploymentFile.getContent());

    updateObnonorClientJar(deploymentDocument);
    parseServerDeploymentInfo(deploymentDocument);
    // Thrown before any rename, so a partial download never replaces the live directory.
    if (_installFailed) throw new IOException("Could not install all application files");

    //move the old file directory to [FILE_DIRECTORY]Temp
    File oldFileDirectory = new File(_installedDirectory, FILE_DIRECTORY);
    File scratchFileDirectory = new File(_installedDirectory, FILE_DIRECTORY + "Temp");

    //move the temp dir into the same location as the [FILE_DIRECTORY]
    File newFileDirectory = new File(_installedDirectory, TEMP_DIRECTORY);

    // The installed-cache lock is held while the temp-cache lock is taken; taking them in the
    // other order elsewhere could deadlock.
    synchronized (_installedFiles.getLock())
    {
      Logs.getInstallLog().debug("1: Rename old file dir " + oldFileDirectory + " to " + scratchFileDirectory);
      try
      {
        // Moves Files aside to FilesTemp; if that fails, the staged Temp copy is deleted and the
        // process exits with the old files in place.
        DiskCache.renameTo(oldFileDirectory, scratchFileDirectory);
      }
      catch (IOException e)
      {
        Logs.getInstallLog().exception(e);
        //try to recover, delete temp dir and quit
        try
        {
          DiskCache.delete(newFileDirectory);
        }
        catch (IOException e2)
        {
          Logs.getInstallLog().exception(e2);
        }
        System.exit(0);
      }

      //move the temp to the correct location
      synchronized (_tempFiles.getLock())
      {
        Logs.getInstallLog().debug("2: Rename new file dir " + newFileDirectory + " to " + oldFileDirectory);
        try
        {
          // Promotes Temp to Files, then deletes the moved-aside copy; a failed delete is only
          // logged.
          DiskCache.renameTo(newFileDirectory, oldFileDirectory);
          Logs.getInstallLog().debug("Delete " + scratchFileDirectory);
          try
          {
            DiskCache.delete(scratchFileDirectory);
          }
          catch (IOException e)
          {
            Logs.getInstallLog().exception(e);
          }
        }
        catch (IOException e)
        {
          Logs.getInstallLog().exception(e);
          try
          {
            Logs.getInstallLog().debug("4: Rename " + scratchFileDirectory + " to " + oldFileDirectory);
            // Restores the previous Files directory when promotion fails; the finally block
            // deletes Temp and exits whether or not the restore succeeded.
            DiskCache.renameTo(scratchFileDirectory, oldFileDirectory);
          }
          catch (IOException e2)
          {
            Logs.getInstallLog().exception(e2);
          }
          finally
          {
            try
            {
              DiskCache.delete(newFileDirectory);
            }
            catch (IOException e2)
            {
              Logs.getInstallLog().exception(e2);
            }
            System.exit(0);
          }
        }
      }
    }
  }

  /**
   * Stages every resource and configuration entry into Temp, continuing after failures so each
   * file is attempted and any failure is recorded in _installFailed.
   */
  private void parseServerDeploymentInfo(Document d)
  {
    Vector elements = XPATH_DEPLOYMENT_RESOURCES.evaluate(d);
    _installFailed = false;
    for (int i = 0; i < elements.size(); i++)
    {
      Element e = (Element)elements.elementAt(i);
      String url = e.getAttribute("url");
      String path = e.getAttribute("path");
      // Entries without a path are cached under their url.
      if (path == null) path = url;

      String s = e.getAttribute(LAST_MODIFIED_ATTRIBUTE);
      long lastModified = Long.parseLong(s);

      // Percent is computed from the 1-based index, so with three files the bar shows 33, 66 and
      // 100.
      showProgress("Installing file" + (i + 1) + "/" + elements.size() + " : " + path, (int)(100f * (i + 1) / elements.size()));

      try
      {
        installFile(url, path, lastModified);
      }
      catch (IOException ex)
      {
        Logs.getInstallLog().exception(ex);
        _installFailed = true;
      }
      catch (NetServiceException ex)
      {
        Logs.getInstallLog().exception(ex);
        _installFailed = true;
      }
    }
  }

  /**
   * Fills Temp with the current bytes of one file, reusing the local copy when it is not older
   * than the server's.
   */
  private void installFile(String networkAlias, String fileName, long lastModifiedFromServer)
    throws NetServiceException, IOException

  {
    File tempBase = new File(_installedDirectory, TEMP_DIRECTORY);
    File installedBase = new File(_installedDirectory, FILE_DIRECTORY);
    // A name that escapes either base, such as ../x, or an empty name, which resolves to the base
    // itself, is rejected.
    if (fileName == null
        || !isWithin(tempBase, new File(tempBase, fileName))
        || !isWithin(installedBase, new File(installedBase, fileName)))
    {
      throw new FileNotFoundException("Invalid file name:" + fileName);
    }
    NetService netService = _session.getNetService();
    byte[] bytes = null;
    long localLastModified = _installedFiles.getLastModified(fileName);
    int responseCode = 0;
    // A server timestamp that is positive and not newer than the local one, such as 1000 against
    // 1200, skips the network and keeps the local time 1200.
    if (lastModifiedFromServer > 0 && lastModifiedFromServer <= localLastModified)
    {
      responseCode = 304;
      lastModifiedFromServer = localLastModified;
    }
    else
    {
      HttpRequest r = netService.createHttpRequest(networkAlias);
      // Without a local copy the timestamp is not positive, so no header is sent and the server
      // must return the full file.
      setIfModifiedSince(r, localLastModified);

      HttpResponse response = netService.retrieve(r);
      // A null response leaves the code at 0, which is then reported as a bad status.
      if (response != null)
      {
        responseCode = response.getResponseCode();
        bytes = response.getContent();
      }
    }

    if (responseCode == 304)
    {
      // Unchanged files are copied from Files into Temp because Temp later replaces Files
      // wholesale; a file left out would disappear.
      bytes = _installedFiles.getBytes(fileName);
    }
    else if (responseCode != 200)
    {
      throw new FileNotFoundException("Response for file:" + fileName + " had bad status " + responseCode);
    }
    if (bytes != null)
    {
      _tempFiles.putBytes(fileName, bytes);
      _tempFiles.setLastModified(fileName, lastModifiedFromServer);
    }
  }

  /**
   * Compares canonical paths with a trailing separator, so /a/Files2 is not within /a/Files and
   * the base itself is not within itself.
   */
  private static boolean isWithin(File base, File f) throws IOException
  {
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator))
    {
      basePath = basePath + File.separator;
    }
    return f.getCanonicalPath().startsWith(basePath);
  }

  /**
   * Missing or empty cache entries raise an IOException naming the path; bytes are decoded with
   * the platform default charset.
   */
  private Document loadDocument(String path)
    throws ParserException, IOException
  {
    byte[] deploymentBytes = _installedFiles.getBytes(path);
    if (deploymentBytes == null || deploymentBytes.length <= 0) throw new IOException(path);

    ByteArrayInputStream byteInputStream = new ByteArrayInputStream(deploymentBytes);
    InputStreamReader reader = new InputStreamReader(byteInputStream);
    return ParserFactory.getParser().parseXml(reader);
  }

  private JFrame _progressDialog;
  private JProgressBar _progressBar;

  /**
   * The window is built and centered on the first call only; later calls just update the bar's
   * text and value.
   */
  private void showProgress(String message, int complete)
  {
    if (_progressDialog == null)
    {
      _progressDialog = new JFrame("Updating application");
      Dimension dialogSize = new Dimension(400, 100);
      BoxLayout boxLayout = new BoxLayout(_progressDialog.getContentPane(), BoxLayout.X_AXIS);
      _progressDialog.getContentPane().setLayout(boxLayout);
      _progressBar = new JProgressBar(0, 100);
      _progressBar.setPreferredSize(new Dimension(dialogSize.width - 100, 30));
      _progressBar.setStringPainted(true);
      _progressDialog.getContentPane().add(_progressBar, BorderLayout.CENTER);
      _progressDialog.setSize(dialogSize);

      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      _progressDialog.setLocation((d.width - dialogSize.width) / 2, (d.height - dialogSize.height) / 2);

      _progressDialog.show();
    }

    _progressBar.setString(message);
    _progressBar.setValue(complete);
  }

  /**
   * Clearing the field lets a later showProgress build a new window; calling it with no window
   * open does nothing.
   */
  private void hideProgress()
  {
    if (_progressDialog != null)
    {
      _progressDialog.dispose();
      _progressDialog = null;
    }
  }

  /**
   * The root loader must exist before classpath and plugin setup, because both add URLs and plugin
   * loaders to it.
   */
  private void initializeClassLoader(
    Hashtable params)
    throws IOException
  {
    File rootFileDirectory = new File(_installedDirectory + File.separator + FILE_DIRECTORY);

    _localClassLoader = LocalClassLoader.
      createLocalClassLoader(new URL[] {rootFileDirectory.toURL()}, getClass().getClassLoader());
    _session.setBeanLoader(_localClassLoader);

    _installedFiles.setClassLoader(_localClassLoader);

    intializeClasspath(rootFileDirectory);
    initializePluginClassloaders(rootFileDirectory, params);
  }

  /**
   * Entries that do not exist or resolve outside the working directory are skipped; URL and path
   * errors are logged and the loop continues.
   */
  private void intializeClasspath(File workingDirectory)
  {
    for (int i = 0; i < _classpathEntries.size(); i++)
    {
      File classpathEntry = new File(workingDirectory, (String)_classpathEntries.elementAt(i));
      if (classpathEntry.exists())
      {
        try
        {
          if (isWithin(workingDirectory, classpathEntry))
          {
            _localClassLoader.addUrl(classpathEntry.toURL());
          }
        }
        catch (MalformedURLException e)
        {
          Logs.getInstallLog().exception(e);
        }
        catch (IOException e)
        {
          Logs.getInstallLog().exception(e);
        }
      }
    }
  }

  /**
   * Scans the plugins directory and its pre-loaded subdirectory; list returns null for a missing
   * or unreadable directory, which the loop guard covers.
   */
  private void initializePluginClassloaders(File rootDir, Hashtable params)
    throws IOException
  {
    for (int i = 0; i < PLUGIN_DIRECTORIES.length; i++)
    {
      File plugIns = new File(rootDir, PLUGIN_DIRECTORIES[i]);
      if (plugIns.exists())
      {
        String[] fileNames = plugIns.list();
        for (int j = 0; (fileNames != null) && (j < fileNames.length); j++)
        {
          // list gives bare names, so addPluginAtLaunch re-roots each under its plugin directory.
          File f = new File(fileNames[j]);
          addPluginAtLaunch(f, plugIns, params);
        }
      }
    }
  }

  private void addPluginAtLaunch(File f, File plugIns, Hashtable params) throws IOException
  {
    f = new File(plugIns, f.getName());
    addPlugin(f, params);
  }

  /**
   * Only non-directory files ending in .zip or .jar, in any case, are used; anything else returns
   * without advancing the plugin counter.
   */
  private void addPlugin(File f, Hashtable params) throws IOException
  {
    String fileName = f.getName();

    if (fileName.toLowerCase().endsWith(".zip") || fileName.toLowerCase().endsWith(".jar"))
    {
      URL unzippedPluginUrl;

      // need to unzip file to use resources
      if (f.isDirectory())
      {
        return;
      }
      else
      {
         unzippedPluginUrl = ArchiveUtils.expandZipToUnpackedUrl(f);
      }
      Logs.getClassloaderLog().debug("Unzipped plugin jar file to:" + unzippedPluginUrl.getFile());
      // Each plugin gets its own loader over the expanded archive, registered under its file name,
      // with this class's loader as parent.
      LocalClassLoader pluginClassLoader = LocalClassLoader.createLocalClassLoader(new URL[] {unzippedPluginUrl},
          getClass().getClassLoader());

      _localClassLoader.addPluginClassLoader(fileName, pluginClassLoader);

      // Add nested Jar libraries as URLS.
      File unzippedFolder = new File(unzippedPluginUrl.getFile());
      File libDir = new File(unzippedFolder, "lib");
      if (libDir.exists() && libDir.isDirectory())
      {
        File[] nestedLibs = libDir.listFiles();
        for (int i = 0; i < nestedLibs.length; i++)
        {
          Logs.getClassloaderLog().debug("Add nested lib:" + nestedLibs[i].getAbsolutePath());
          // Jars in a plugin's lib folder are added to the main loader, not to the plugin's own
          // loader.
          _localClassLoader.addUrl(nestedLibs[i].toURL());
        }
      }


      if (params != null)
      {
        // At launch each plugin is recorded as plugin-key-N, so the first two accepted plugins
        // become plugin-key-0 and plugin-key-1.
        params.put("plugin-key-" + _pluginIndex, LocalClassLoader.getJarKey(fileName));
        Logs.getClassloaderLog().debug("Add plugin key to hashmap:" + LocalClassLoader.getJarKey(fileName));
      }
    }
    else
    {
      return;
    }

    _pluginIndex++;

    // A null table means a runtime addition, so the session loads the plugin right away.
    if (params == null)
    {
      Logs.getClassloaderLog().debug("Add plugin on fly");
      _session.loadPlugin(LocalClassLoader.getJarKey(fileName));
    }
  }

  /**
   * Produces an HTTP date in the form EEE, dd MMM yyyy HH:mm:ss GMT, with US weekday and month
   * names.
   */
  private static String formatIfModifiedSince(long modified)
  {
    return s_dateFormat.format(new Date(modified)) + " GMT";
  }

  private static void setIfModifiedSince(HttpRequest r, long modified)
  {
    if (modified > 0)
    {
      r.addHeader("If-Modified-Since", formatIfModifiedSince(modified));
    }
  }

  static
  {
    s_dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    PLUGIN_DIRECTORIES = new String[]
    {
      File.separator +
      "WEB-INF" + File.separator +
      "client" + File.separator +
      "plugins" + File.separator,
          File.separator +
          "WEB-INF" + File.separator +
          "client" + File.separator +
          "plugins" + File.separator +
          "pre-loaded" + File.separator

    };

    // Resources and configuration entries are matched together, so the client configuration is
    // downloaded and staged like any other file.
    XPATH_DEPLOYMENT_RESOURCES = XPathFactory
      .createXPath("/desktopClientManifest/resource | /desktopClientManifest/configuration");
    XPATH_DEPLOYMENT_PARAMS = XPathFactory.createXPath("/desktopClientManifest/param");
    XPATH_OBNONOR_DESKTOP_CLIENT = XPathFactory.createXPath("/desktopClientManifest/configuration");
    XPATH_CLIENT_JAR = XPathFactory.createXPath("/desktopClientManifest/binary");

  }
}
