/*
 * Gathers the launch settings a client needs into one table of string names to string values,
 * mostly read from client.xml through Configuration, plus one ping interval from obnonor.xml and
 * version text from PropertiesLoader. The no-argument init fills the table by putting values in a
 * fixed order. Later puts replace earlier ones with the same key, so the applet parameters at the
 * end can override anything before them. Repeated values such as tag map files, style sheets, log
 * settings, exception handlers and launch requirements are stored under a prefix plus a counter
 * starting at zero. Callers read the result through getParameters, which hands back a copy.
 */
package com.obnonor.common.util;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Attribute;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ClientParameters
{
	/**
	 * Per-instance logger; the only message it writes comes from the log-configuration block, when
	 * names and levels do not pair up.
	 */
	private Log s_log = LogFactory.getLog( "ClientParameters" );
	/**
	 * Every key and value this class puts is a String, with booleans and numbers turned to text
	 * first. After init(Hashtable) this field refers to the caller's own table, so later puts are
	 * visible there too.
	 */
	private Hashtable _paramNameToParamValue = new Hashtable();

	public Hashtable getParameters()
	{
		// Hashtable.clone is shallow: callers may add or remove keys in the copy without touching
		// this table, while the String values themselves are shared.
		return (Hashtable)(_paramNameToParamValue.clone());
	}

	public void addParameter(String paramName, String paramValue)
	{
		// Hashtable rejects nulls, so a null name or value throws NullPointerException; an
		// existing key is replaced.
		_paramNameToParamValue.put(paramName, paramValue);
	}
	
	public void init(Hashtable parameters)
	{
		// Takes the given table as is, without copying; a following call to init() adds to and
		// overwrites keys in that same table.
		_paramNameToParamValue = parameters;
	}
	
	/**
	 * Fills the map from client.xml and obnonor.xml, keeping any entries already present unless a
	 * key here matches and overwrites them.
	 */
	public void init()
	{
    // Must run before the version properties are read below, and throws MissingResourceException
    // if the resource is not on the classpath. Keys already held by PropertiesLoader, including
    // system properties seeded at class load, keep their values, so a system property with the
    // same name wins over the file.
    PropertiesLoader.load("com/obnonor/server/buildnum.properties");

    _paramNameToParamValue.put("deleteNocabCookie", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/delete-no-cab-cookie", "client.xml", "Obnonor/jsp/launcher/deleteNocabCookie.jsp").trim());
    // Boolean settings are stored as the text "true" or "false", which is how clients must compare
    // them.
    _paramNameToParamValue.put("displayUnknownVmInStatus", String.valueOf(Configuration.getBoolean("/client-app/launch-configuration/display-unknown-vm-in-status", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("errorBadVM", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/bad-vm", "client.xml", "Obnonor/jsp/launcher/errorBadVM.jsp").trim());
    _paramNameToParamValue.put("allowPushInUnsupportedEnvs", String.valueOf(Configuration.getBoolean("/client-app/launch-configuration/allow-push-in-unsupported-environments", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("errorBuggyVM", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/bugy-vm", "client.xml", "Obnonor/jsp/launcher/errorBuggyVM.jsp").trim());
    _paramNameToParamValue.put("errorLoadingFailed", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/loading-failed", "client.xml", "Obnonor/jsp/launcher/errorLoadingFailed.jsp").trim());
    _paramNameToParamValue.put("errorLoadingTimedout", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/loading-timed-out", "client.xml", "Obnonor/jsp/launcher/errorLoadingTimedout.jsp").trim());
    _paramNameToParamValue.put("errorStartingFailed", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/starting-failed", "client.xml", "Obnonor/jsp/launcher/errorStartingFailed.jsp").trim());
    _paramNameToParamValue.put("initialPage", Configuration.getStringFromConfig("/client-app/launch-configuration/initial-page", "client.xml", "index.xml").trim() );
    // The ping interval is read from obnonor.xml, not client.xml, with a default of 15000; it is
    // sent as an int string.
    _paramNameToParamValue.put("persistent-connection-ping-interval", String.valueOf(Configuration.getInterval("/server/push-connection-manager/ping-interval", "obnonor.xml", 15 * 1000L).intValue()) );
    // intValue narrows the long interval to an int; with no setting the stored text is "2000".
    _paramNameToParamValue.put("persistent-connection-ping-latency-tolerance", String.valueOf(Configuration.getInterval("/client-app/push-connection-ping-latency-tolerance", "client.xml", 2 * 1000L).intValue()) );
    _paramNameToParamValue.put("timeout", String.valueOf(Configuration.getInteger("/client-app/launch-configuration/applet-load-timeout", "client.xml", 3).intValue()) );
    _paramNameToParamValue.put("launch-ui-bgcolor", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/background-color", "client.xml", "#000000").trim());
    _paramNameToParamValue.put("launch-ui-barcolor", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/bar-color", "client.xml", "#00C800").trim());
    _paramNameToParamValue.put("launch-ui-align", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/align", "client.xml", "left").trim());
    _paramNameToParamValue.put("launch-ui-fontface", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/fontface", "client.xml", "SansSerif").trim());
    // An empty default still stores the key with the value "", so clients see the key as present
    // but blank rather than missing.
    _paramNameToParamValue.put("launch-ui-image-path", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/image-path", "client.xml", "").trim() );
    _paramNameToParamValue.put("launch-ui-bar-image-path", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/bar-image-path", "client.xml", "").trim() );
    _paramNameToParamValue.put("launch-ui-title", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/title", "client.xml", "").trim() );
    _paramNameToParamValue.put("launch-ui-display", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/display", "client.xml", "").trim() );
    _paramNameToParamValue.put("launch-ui-progress-handler", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/@class", "client.xml", "com.obnonor.client.launcher.DefaultProgressHandler").trim() );
    _paramNameToParamValue.put("enableHttpRequestMethodCompatible", String.valueOf(Configuration.getBoolean("/client-app/is-http-request-4_0-compatible", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("use-http-request-header-for-session-id", String.valueOf(Configuration.getBoolean("/client-app/use-http-request-header-for-session-id", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("ensurePreFourDotTwoMacroCompatibility", String.valueOf(Configuration.getBoolean("/client-app/ensure-pre-4-dot-2-macro-compatibility", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("ensurePreFourDotTwoResolutionSyntaxCompatibility", String.valueOf(Configuration.getBoolean("/client-app/ensure-pre-4-dot-2-resolution-syntax-compatibility", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("ensurePreFourDotTwoMcoStringArgumentCompatibility", String.valueOf(Configuration.getBoolean("/client-app/ensure-pre-4-dot-2-mco-string-argument-compatibility", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("useRootElementAsContextInsteadOfDocument", String.valueOf(Configuration.getBoolean("/client-app/use-root-element-as-context-instead-of-document", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("debug-keys-enabled", String.valueOf(Configuration.getBoolean("/client-app/debug-keys-enabled", "client.xml", false).booleanValue()));
    _paramNameToParamValue.put("tooltip-delay", Configuration.getStringFromConfig("/client-app/tooltip-delay", "client.xml", "").trim());
	
    _paramNameToParamValue.put("anti-alias-minimum-font-size", Configuration.getStringFromConfig("/client-app/anti-alias-minimum-font-size", "client.xml", "").trim());
    
    // Passes the Boolean object itself, so the text comes from its toString and reads "true" or
    // "false" like the other flags.
    _paramNameToParamValue.put("display-wait-cursor-for-mco-calls", String.valueOf(Configuration.getBoolean("/client-app/display-wait-cursor-for-mco-calls", "client.xml", false)));

    _paramNameToParamValue.put("launch-requirements-error-page", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-requirements/error-page", "client.xml", "").trim());
    _paramNameToParamValue.put("launch-requirements-minimum-width", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-requirements/minimum-screen-resolution/width", "client.xml", "").trim());
    _paramNameToParamValue.put("launch-requirements-minimum-height", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-requirements/minimum-screen-resolution/height", "client.xml", "").trim());

    _paramNameToParamValue.put("qtp-record-fix", Configuration.getStringFromConfig("/client-app/quick-test-pro-record-fix", "client.xml", "").trim()); 

    // Each version part comes from the merged property table loaded above; a key absent from both
    // the file and the system properties yields null.
    String VERSION_MAJOR = PropertiesLoader.getProperty("Obnonor.version.major");
    String VERSION_MINOR = PropertiesLoader.getProperty("Obnonor.version.minor");
    String VERSION_MAINTENANCE = PropertiesLoader.getProperty("Obnonor.version.maintenance");
    String BUILD_NUMBER = PropertiesLoader.getProperty("Obnonor.build.number");
    String BUILD_DATE = PropertiesLoader.getProperty("Obnonor.build.date");
    // Gives, for major 4, minor 2, maintenance 1 and build 300, "Obnonor Platform v4.2.1(build 300
    // " followed by the build date and ")". Any missing property appears as "null".
    String OBNONOR_VERSION = new StringBuffer().append("Obnonor Platform v").append(VERSION_MAJOR).append(".").append(VERSION_MINOR).append(".").append(VERSION_MAINTENANCE).append("(build ").append(BUILD_NUMBER).append(" ").append(BUILD_DATE).append(")").toString();
    _paramNameToParamValue.put("version", OBNONOR_VERSION);
    _paramNameToParamValue.put("launch-ui-version", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/version", "client.xml", new StringBuffer().append(VERSION_MAJOR).append(".").append(VERSION_MINOR).append(".").append(VERSION_MAINTENANCE).append(".").append(BUILD_NUMBER).toString()).trim());
    
    {
      // Files are numbered in the order the list returns them, so two entries give tag-map-file-0
      // and tag-map-file-1. Keys with higher numbers left by an earlier call are not removed.
      List tagMapFiles = Configuration.getStrings("/client-app/client-tag-mapping/tag-map-file", "client.xml");
      int counter = 0;

      Iterator iter = tagMapFiles.iterator();
      while( iter.hasNext() )
      {
        String tagMapFile = ((String)iter.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("tag-map-file-").append(counter).toString(), tagMapFile);

        counter++;
      }
    }

    {
      // Levels and names are fetched as two separate lists and paired by position, so a log
      // element missing one of the attributes shifts the pairing of every later element.
      Iterator logLevels = Configuration.getStrings("/client-app/log-configuration/log/@log-level", "client.xml").iterator();
      Iterator logNames = Configuration.getStrings("/client-app/log-configuration/log/@name", "client.xml").iterator();
      int counter = 0;

      // Stops at the end of the shorter list; names [a, b] with levels [DEBUG] store only log-0
      // with the value "a-DEBUG".
      for( ; logNames.hasNext() && logLevels.hasNext(); counter++)
      {
        String logName = ((String)logNames.next()).trim();
        String logLevel = ((String)logLevels.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("log-").append(counter).toString(), new StringBuffer().append(logName).append("-").append(logLevel).toString());
      }

      // Anything left on either side means the counts differed. This is only logged, not thrown,
      // and the pairs already stored stay in the table.
      if( logNames.hasNext() || logLevels.hasNext() )
        s_log.error("The logging section of your client configuration is malformed.");
    }

    {
      List styleSheets = Configuration.getStrings("/client-app/style-sheets/style-sheet", "client.xml");
      int counter = 0;

      Iterator iter = styleSheets.iterator();
      while( iter.hasNext() )
      {
        String styleSheet = ((String)iter.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("style-sheet-").append(counter).toString(), styleSheet);

        counter++;
      }

      String defaultStyleSheet = Configuration.getStringFromConfig("/client-app/style-sheets/default-style-sheet", "client.xml", "").trim();
      // A blank default style sheet leaves the key out entirely, unlike the launch-ui keys above,
      // which store "".
      if( defaultStyleSheet.length() > 0 )
        _paramNameToParamValue.put("default-style-sheet", defaultStyleSheet);
    }

    {
      Element exceptionHandlerElement = Configuration.getElement("/client-app/exception-handlers", "client.xml");
      // The path is relative to the exception-handlers element and selects the class attribute of
      // each exception-handler child.
      XPath xpath = XPathFactory.createXPath("exception-handler/@class");
      Vector handlerAttributes = xpath.evaluate(exceptionHandlerElement);

      for( int i = 0; i < handlerAttributes.size(); i++ )
      {
        Attribute handlerAttribute = (Attribute)handlerAttributes.elementAt(i);
        // The key number is the attribute's position in the result, for example
        // exception-handler-0 for the first handler.
        _paramNameToParamValue.put(new StringBuffer().append("exception-handler-").append(i).toString(), handlerAttribute.getValue().trim());
      }
    }

    {
      // This and the five blocks after it share one pattern: each listed value is trimmed and
      // stored under its own prefix with a counter from zero, giving keys such as
      // launch-requirements-jvm-version-include-0.
      List jvmVersionIncludes = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/jvm-version/include", "client.xml");
      int counter = 0;

      Iterator iter = jvmVersionIncludes.iterator();
      while( iter.hasNext() )
      {
        String include = ((String)iter.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("launch-requirements-jvm-version-include-").append(counter).toString(), include);

        counter++;
      }
    }

    {
      List jvmVersionExcludes = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/jvm-version/exclude", "client.xml");
      int counter = 0;

      Iterator iter = jvmVersionExcludes.iterator();
      while( iter.hasNext() )
      {
        String exclude = ((String)iter.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("launch-requirements-jvm-version-exclude-").append(counter).toString(), exclude);

        counter++;
      }
    }

    {
      List jvmVendorIncludes = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/jvm-vendor/include", "client.xml");
      int counter = 0;

      Iterator iter = jvmVendorIncludes.iterator();
      while( iter.hasNext() )
      {
        String include = ((String)iter.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("launch-requirements-jvm-vendor-include-").append(counter).toString(), include);

        counter++;
      }
    }

    {
      List jvmVendorExcludes = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/jvm-vendor/exclude", "client.xml");
      int counter = 0;

      Iterator iter = jvmVendorExcludes.iterator();
      while( iter.hasNext() )
      {
        String exclude = ((String)iter.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("launch-requirements-jvm-vendor-exclude-").append(counter).toString(), exclude);

        counter++;
      }
    }

    {
      List userAgentIncludes = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/user-agent/include", "client.xml");
      int counter = 0;

      Iterator iter = userAgentIncludes.iterator();
      while( iter.hasNext() )
      {
        String include = ((String)iter.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("launch-requirements-user-agent-include-").append(counter).toString(), include);

        counter++;
      }
    }

    {
      List userAgentExclude = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/user-agent/exclude", "client.xml");
      int counter = 0;

      Iterator iter = userAgentExclude.iterator();
      while( iter.hasNext() )
      {
        String exclude = ((String)iter.next()).trim();
        _paramNameToParamValue.put(new StringBuffer().append("launch-requirements-user-agent-exclude-").append(counter).toString(), exclude);

        counter++;
      }
    }

    {
      Element appletParametersElement = Configuration.getElement("/client-app/launch-configuration/applet-parameters", "client.xml");

      // The applet-parameters section is optional; when it is absent no extra parameters are
      // added.
      if( appletParametersElement != null )
      {
        int counter = 0;
        Enumeration iter = appletParametersElement.getChildren().elements();

        while( iter.hasMoreElements() )
        {
          Element parameter = (Element)iter.nextElement();
          // Name and value are XML-encoded but not trimmed, and the encoded name becomes the key
          // directly, with no prefix or counter.
          String parameterName = XmlUtils.encode(parameter.getAttribute("name"));
          String parameterValue = XmlUtils.encode(parameter.getAttribute("value"));

          // This block runs last, so an applet parameter whose encoded name equals any key set
          // above replaces that value.
          _paramNameToParamValue.put(parameterName, parameterValue);

          counter++;
        }
      }
    }

	}
}
