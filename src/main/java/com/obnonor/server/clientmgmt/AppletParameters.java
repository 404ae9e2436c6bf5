/*
 * Builds launch settings for the client applet. init reads launch options, archive lists and
 * plugin keys from client.xml into fields, and the getters and formatters then serve them per
 * request. Archive names are joined into comma lists and combined into separate jar and cab
 * strings for normal and UI-test launches, chosen by the uitest request parameter or the
 * configured default. Parameters can be rendered as XML param tags or as JavaScript calls, and the
 * JavaScript form adds the initial page, user agent, UI-test flag and cab list for the current
 * request. init must run before any getter, since the string fields start null.
 */
package com.obnonor.server.clientmgmt;

import com.obnonor.common.util.ClientParameters;
import com.obnonor.common.util.Configuration;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.util.UidProvider;
import com.obnonor.util.XmlUtils;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class AppletParameters extends ClientParameters
{
  public void init()
  {
    // Base initialization runs before the plugin keys below are added with addParameter.
    super.init();
    
    _configuredInitialPage = Configuration.getStringFromConfig( "/client-app/launch-configuration/initial-page", "client.xml", "index.xml" ).trim();
    _isInitialPageOverrideAllowed = Configuration.getBoolean( "/client-app/launch-configuration/allow-url-parameter-for-initial-page", "client.xml", false );
      
    /* add configured plugins to client parameters. */
     
    PluginManager pluginManager = (com.obnonor.server.clientmgmt.PluginManager)ServiceManager.getServiceByInterface( PluginManager.class );
    // Each plugin key becomes a parameter numbered in iteration order: keys a and b give
    // plugin-key-0 = nxplugin-a and plugin-key-1 = nxplugin-b. No service or no key set adds none.
    if( pluginManager != null ){
        Set pluginKeys = pluginManager.getPluginKeys();            
        if( pluginKeys != null ){
            int index = 0;
            for( Iterator i = pluginKeys.iterator();  i.hasNext(); ){
                addParameter( "plugin-key-" + index, "nxplugin-" + i.next() );     
                index++;
            }    
        }
    }
              
    _clientClassloaderPath = Configuration.getStringFromConfig( "/client-app/launch-configuration/client-classloader-uri", "client.xml", "/ClientClassLoader" ).trim();
    
    _configuredContextPath = Configuration.getStringFromConfig( "/client-app/launch-configuration/context-path-override", "client.xml", "" ).trim();
 
    /* configured values for parameterized applet definition */
    _appletId = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-id", "client.xml", UidProvider.createId() ).trim();
    // The defaults given here apply when client.xml has no value, and each result is trimmed.
    _appletClass = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-class", "client.xml", "com.obnonor.client.launcher.DefaultJvmDetector.class" ).trim();
    _appletWidth = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-width", "client.xml", "100%" ).trim();
    _appletHeight = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-height", "client.xml", "100%" ).trim();
    _appletName = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-name", "client.xml", "Obnonor Applet" ).trim();

    _javaDisabledErrorPage = Configuration.getStringFromConfig( "/client-app/launch-configuration/launch-error-pages/java-disabled", "client.xml", "Obnonor/jsp/launcher/errorJavaDisabled.jsp" ).trim();
    
    _defualtIsUiTest = Configuration.getBoolean( "/client-app/launch-configuration/ui-test", "client.xml", false );
    
    // When true, the archives marked nfc are appended to all four archive strings built at the
    // end.
    boolean addNFC = Configuration.getBoolean( "/client-app/launch-configuration/nfc", "client.xml", false );
    
    // Each query selects archive names by attribute flags. This one picks plain jars that are
    // neither cab, UI-test, deferred nor nfc, and the next three pick UI-test jars, normal cabs
    // and UI-test cabs.
    List archives = Configuration.getStrings( "/client-app/obnonor-client-archives/archive[not( @cab = 'true' ) and not( @uitesting = 'true' ) and not( @deferred = 'true' ) and not( @nfc = 'true' )]/@name", "client.xml" );
    String obnonorClientJars = getArchiveList( archives );

    archives = Configuration.getStrings( "/client-app/obnonor-client-archives/archive[not( @cab = 'true' ) and not( @deferred = 'true' ) and @uitesting = 'true' and not( @nfc = 'true' )]/@name", "client.xml" );
    String obnonorClientJarsUiTest = getArchiveList( archives );

    archives = Configuration.getStrings( "/client-app/obnonor-client-archives/archive[@cab = 'true' and not( @deferred = 'true' ) and not( @uitesting = 'true' ) and not( @nfc = 'true' )]/@name", "client.xml" );
    String obnonorClientCabs = getArchiveList( archives );

    archives = Configuration.getStrings( "/client-app/obnonor-client-archives/archive[@cab = 'true' and @uitesting = 'true' and not( @nfc = 'true' )]/@name", "client.xml" );
    String obnonorClientCabsUiTest = getArchiveList( archives );

    // Customer libraries get a leading comma so they can be appended to the client list. An
    // archive with no cab attribute matches both this jar query and the cab query below.
    archives = Configuration.getStrings( "/client-app/client-classpath/pre-loaded-in-applet-def/archive[not( @cab = 'true' )]/@name", "client.xml" );
    String preLoadedCustomerLibs = getArchiveListPrefacedByComma( archives );

    archives = Configuration.getStrings( "/client-app/client-classpath/pre-loaded-in-applet-def/archive[not( @cab = 'false' )]/@name", "client.xml" );
    String preLoadedCustomerCabs = getArchiveListPrefacedByComma( archives );
    
    archives = Configuration.getStrings( "/client-app/obnonor-client-archives/archive[not( @cab = 'true' ) and not( @deferred = 'true' ) and ( @nfc = 'true' )]/@name", "client.xml" );
    String nfcJars = getArchiveListPrefacedByComma( archives );
    
    archives = Configuration.getStrings( "/client-app/obnonor-client-archives/archive[( @cab = 'true' ) and not( @deferred = 'true' ) and ( @nfc = 'true' )]/@name", "client.xml" );
    String nfcCabs = getArchiveListPrefacedByComma( archives );

    // Plugin jar names are appended to both the cab and the jar strings.
    String preLoadedPluginJars = pluginManager != null ? getArchiveListPrefacedByComma( pluginManager.getPreLoadedPluginJarNames() ) : "";    

    // For example, client cab "a.cab", customer cab "c.cab" and no plugins or nfc give
    // "a.cab,c.cab". The UI-test strings differ only in their first part.
    _cabs = obnonorClientCabs + preLoadedCustomerCabs + preLoadedPluginJars + ( addNFC ? nfcCabs : "" );
    _jars = obnonorClientJars + preLoadedCustomerLibs + preLoadedPluginJars + ( addNFC ? nfcJars : "" ) ;  
    
    _uiTestCabs = obnonorClientCabsUiTest + preLoadedCustomerCabs + preLoadedPluginJars + ( addNFC ? nfcCabs : "" );
    _uiTestJars = obnonorClientJarsUiTest + preLoadedCustomerLibs + preLoadedPluginJars + ( addNFC ? nfcJars : "" ) ;  
          
  }  

  /**
   * Returns the UI-test jar list or the normal one, depending on isUiTest for this request.
   */
  public String getJarsForAppletDef( HttpServletRequest request )
  {    
    boolean isUiTest = isUiTest( request );
    return isUiTest ? _uiTestJars : _jars;
  }
    
  public String getPathToClientClassloader()
  {    
    return _clientClassloaderPath;
  }

  public String getAppletId()
  {    
    return _appletId;
  }

  public String getAppletClass()
  {    
    return _appletClass;
  }

  public String getAppletWidth()
  {    
    return _appletWidth;
  }

  public String getAppletHeight()
  {    
    return _appletHeight;
  }

  public String getAppletName()
  {    
    return _appletName;
  }
  
  /**
  * @return  Path of the error page shown when Java is disabled.
  */
  public  String  getJavaDisabledErrorPage()
  {  
    return _javaDisabledErrorPage;
  }
  
  /**
   * 
   * @return String path to correct context path, where this webapp's content is. 
   */
  public String getServerNotionOfContextPath( HttpServletRequest request )
  {    
    
    // A non-empty configured override wins over the servlet container's context path.
    if ( _configuredContextPath.length() > 0 )
      return _configuredContextPath;
    else
      return request.getContextPath();
  }
  
  /**
   * The format of this is suitable to be used as JSP or XML tags.  Format is XML.
   * @return Applet parameters as tags.
   */
  public String getAppletParametersAsTags()
  {    
    // Uses only the base parameter set, so unlike the JavaScript form it has no request-based
    // initialPage, useragent, uitest or cabbase entries. Values are XML-encoded, but names are
    // not.
    Hashtable params = getParameters();
    StringBuffer buff = new StringBuffer();
    for ( Iterator i = params.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)i.next();
      buff.append( "    <param name=\"" ).append( String.valueOf( entry.getKey() ) ).append( "\" value=\"" ).append( XmlUtils.encode( String.valueOf( entry.getValue() ) ) ).append( "\" />\n" );
    }    
    return buff.toString();
  }
  
  /**
   * The format of this is suitable to be used as javascript calls.
   * @return Applet parameters as javascript calls.
   */
  public String getAppletParametersAsJavaScriptCalls( HttpServletRequest request )
  {    
    Hashtable params = getParameters( request );
    StringBuffer buff = new StringBuffer();
    for ( Iterator i = params.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)i.next();
      // Names and values are XML-encoded first and then escaped for a double-quoted JavaScript
      // string, so each line reads like params += getAppletParameter( "name", "value" );.
      buff.append( "    params += getAppletParameter( \"" ).append( escapeJavaScriptString( XmlUtils.encode( String.valueOf( entry.getKey() ) ) ) ).append( "\", \"" ).append( escapeJavaScriptString( XmlUtils.encode( String.valueOf( entry.getValue() ) ) ) ).append( "\" );\n" );
    }    
    return buff.toString();
  }
   
  private static String escapeJavaScriptString( String value )
  {
    StringBuffer buff = new StringBuffer( value.length() );
    for ( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      switch ( c )
      {
        case '\\': buff.append( "\\\\" ); break;
        case '"': buff.append( "\\\"" ); break;
        case '\'': buff.append( "\\'" ); break;
        case '\n': buff.append( "\\n" ); break;
        case '\r': buff.append( "\\r" ); break;
        case '<': buff.append( "\\u003c" ); break;
        case '>': buff.append( "\\u003e" ); break;
        case '\u2028': buff.append( "\\u2028" ); break;
        case '\u2029': buff.append( "\\u2029" ); break;
        default: buff.append( c );
      }
    }
    return buff.toString();
  }

  public boolean isUiTest( HttpServletRequest request )
  {
    // A uitest request parameter, when present, overrides the configured default read in init.
    if ( request.getParameter( "uitest" ) != null )
      return Configuration.parseBoolean( request.getParameter( "uitest" ) );
    else
      return _defualtIsUiTest;
  }
    
  private String getCabsForAppletDef( HttpServletRequest request )
  {    
    boolean isUiTest = isUiTest( request );
    return isUiTest ? _uiTestCabs : _cabs;
  }
  
  private Hashtable getParameters( HttpServletRequest request )
  {
    Hashtable params = getParameters();
    // initialPage comes from the request parameter only when override is allowed. Otherwise it
    // comes from a request attribute, and failing that from the configured page.
    if ( _isInitialPageOverrideAllowed && request.getParameter( "initialPage" ) != null )
      params.put( "initialPage", request.getParameter( "initialPage" ) );
    else if ( request.getAttribute( "initialPage" ) != null )
      params.put( "initialPage", request.getAttribute( "initialPage" ) );
    else
      params.put( "initialPage", _configuredInitialPage );
    
    
    params.put( "useragent" , request.getHeader( "User-Agent" ) );
    // uitest and cabbase use the same isUiTest decision, so the flag and the cab list sent to the
    // applet agree.
    params.put( "uitest", String.valueOf( isUiTest( request ) ) );
    
    params.put( "cabbase", getCabsForAppletDef( request ) );
      
    return params;
  }
  
  /**
   * 
   * @param archives The list of archive names
   * @return String in this format: archive1,archive2,archive3
   */
  private String getArchiveList( Collection archives )
  {
    // Joins names with commas and no trailing comma: [a.jar, b.jar] gives "a.jar,b.jar", and an
    // empty collection gives "".
    StringBuffer buff = new StringBuffer();
    for ( Iterator i = archives.iterator(); i.hasNext(); )
    {
      buff.append( String.valueOf(i.next()) );
      if ( i.hasNext() )
        buff.append( "," );
    }
    return buff.toString();
  }
  
  private String getArchiveListPrefacedByComma( Collection archivesList )
  {    
    String archives = getArchiveList( archivesList );
    // An empty list yields "" rather than a lone comma, so appending it changes nothing.
    if ( archives.length() > 0 )
      return "," + archives;
    else
      return "";
  }

  private String _appletClass = null;
  private String _appletHeight = null;
  private String _appletId = null;
  private String _appletName = null;
  private String _appletWidth = null;
  private String _cabs = null;
  private String _clientClassloaderPath = null;
  private String _configuredContextPath = null;
  private String _configuredInitialPage = null;
  private String _jars = null;
  private String _javaDisabledErrorPage = null;
  private String _uiTestCabs = null;
  private String _uiTestJars = null;
  private boolean _isInitialPageOverrideAllowed = false;  
  private boolean _defualtIsUiTest = false;
}
