package com.obnonor.server.util;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.Utils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletContext;

/**
* Loads the server-side configuration: obnonor-server.xml, obnonor-client.xml and
* desktop client deployment documents.
* During loading it searches for 3 layers: default (i.e. inside of the JAR),
* cross-application (where all Obnonor applications running on a given server share the same
* configuration file), and local (the configuration file of the web application).
* 
* <P>The locations of the cross-application config files are set by "Obnonor.conf.server.xml"
* (or the legacy "Obnonor.conf.obnonor.xml"), "Obnonor.conf.client.xml" and
* "Obnonor.conf.desktop-client-deployment.xml".</P>
*/
public class ConfigurationLifecycleMonitor
implements ObnonorServerLifecycleListener, EncodingConstants
{
	/**
	 * Default layer, loaded through ObnonorClassLoader from the JAR. The server and client
	 * defaults must exist; the desktop deployment default is optional.
	 */
	private static final String OBNONOR_XML_IN_JAR = "com/obnonor/server/obnonor.xml";
	private static final String CLIENT_XML_IN_JAR = "com/obnonor/server/client.xml";
	private static final String DESKTOP_CLIENT_DEPLOYMENT_XML_IN_JAR = "com/obnonor/server/desktop-client-deployment.xml";
	/**
	 * Read only when the current property is unset, so the current property wins if both are
	 * given.
	 */
	private static final String OBNONOR_XML_CROSS_APPLICATION_FILE_PROPERTY_LEGACY = "Obnonor.conf.obnonor.xml";
	private static final String OBNONOR_XML_CROSS_APPLICATION_FILE_PROPERTY = "Obnonor.conf.server.xml";	
	private static final String CLIENT_XML_CROSS_APPLICATION_FILE_PROPERTY = "Obnonor.conf.client.xml";
	private static final String DESKTOP_CLIENT_DEPLOYMENT_XML_CROSS_APPLICATION_FILE_PROPERTY = "Obnonor.conf.desktop-client-deployment.xml";
	private static final String MSG_ERROR_PARSING_CONFIG = "errorParsingConfig";
	
	/**
	 * Reads the following layers of configuration documents:
	 * - Default for obnonor-server.
	 * - Cross-application default for obnonor-server.
	 * - Local configuration document for obnonor-server.
	 * - Default for obnonor-client.
	 * - Cross-application default for obnonor-client.
	 * - Local configuration document for obnonor-client.
	 * - Default for desktop client deployment. 
	 * - Cross-application default for desktop client deployment.
	 * - Local configuration document for desktop client deployment.
	 */
	public void onInitialize(ServletContext ctx)
	throws ObnonorException
	{
		// An UnsupportedEncodingException is only logged, and then Utils.onServerConfigLoaded is
		// not called. Java platforms must support UTF-8, so this should not happen in practice.
		try
		{
			setUpConfigurationDocuments(ctx);
			Utils.onServerConfigLoaded();
		}
		catch (UnsupportedEncodingException e)
		{
			LogFactory.getLog("ConfigurationLoader").exception(e);
		}
	}

	public void onDestroy(ServletContext context)
	{
		// Drops every layer added during onInitialize, so a later initialize starts from an empty
		// configuration.
		Configuration.clearConfiguration();
	}
	
	private void setUpConfigurationDocuments(ServletContext context)
	throws ObnonorException, UnsupportedEncodingException
	{
		// One parser and class loader serve all nine documents.
		Parser parser = ParserFactory.getParser();
		ClassLoader classLoader = ObnonorClassLoader.getInstance();
		
		InputStream inputStream = classLoader.getResourceAsStream(OBNONOR_XML_IN_JAR);
		// A missing default server document is fatal; the layers below assume a base is present.
		if (inputStream == null)
		{
			throw new ConfigurationException("missingDefaultConfiguration", OBNONOR_XML_IN_JAR);
		}
		
		Document obnonorXml = null;
		try
		{
			obnonorXml = parser.parseXml(new InputStreamReader(inputStream, "UTF-8"));
		}
		catch (ParserException e)
		{
			// Parse failures in any layer are logged with the layer and file name, then rethrown
			// unchanged, which stops all further loading.
			String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"default", "obnonor-server.xml"});
			LogFactory.getLog("ConfigurationLoader").error(msg);
			throw e;
		}
		
		// Every server layer is added under the same key "obnonor.xml" in the order default,
		// cross-application, local. Keep this order when adding or moving layers.
		Configuration.addConfiguration("obnonor.xml", obnonorXml);

		String configPath = PropertiesLoader.getProperty(OBNONOR_XML_CROSS_APPLICATION_FILE_PROPERTY);
		if (configPath == null)
		{
			// this may be using a legacy property - try it
			configPath = PropertiesLoader.getProperty(OBNONOR_XML_CROSS_APPLICATION_FILE_PROPERTY_LEGACY);
		}

		if (configPath != null)
		{
			File configFile = new File(configPath);
			try 
			{
				// A configured path to a file that does not exist is skipped silently. Only read
				// failures on an existing file raise an exception.
				if (configFile.exists())
				{
					obnonorXml = parser.parseXml(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));
					Configuration.addConfiguration("obnonor.xml", obnonorXml);
				}
			} 
			catch (IOException e) 
			{
				// The IOException is replaced by a ConfigurationException naming the document and
				// the absolute path, without the original exception as cause.
				throw new ConfigurationException("ioExceptionOnReadServerWideFile", new String[]{"obnonor-server.xml", configFile.getAbsolutePath()});
			}
			catch (ParserException e)
			{
				String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"cross-application", "obnonor-server.xml"});
				LogFactory.getLog("ConfigurationLoader").error(msg);
				throw e;
			}
		}
		
		// The local obnonor-server.xml is read from /WEB-INF by default; its location
		// can be changed with the property ObnonorServer.obnonorXmlLocation.
		// If it is not found, this layer is skipped; if it can not be parsed, an exception is thrown.
		String obnonorXmlLocation = PropertiesLoader.getProperty("ObnonorServer.obnonorXmlLocation", "/WEB-INF/obnonor-server.xml");
		// The location is resolved against the web application root; a null stream means the file
		// is absent and the layer is skipped.
		inputStream = context.getResourceAsStream(obnonorXmlLocation);
		
		if (inputStream != null) 
		{
			try 
			{
				obnonorXml = parser.parseXml(new InputStreamReader(inputStream, "UTF-8"));
			} 
			catch (ParserException e) 
			{
				String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"local", "obnonor-server.xml"});
				LogFactory.getLog("ConfigurationLoader").error(msg);
				throw e;
			}
			Configuration.addConfiguration("obnonor.xml", obnonorXml);
		}
		
		
		inputStream = classLoader.getResourceAsStream(CLIENT_XML_IN_JAR);
		if (inputStream == null)
		{
			// As for the server document, a missing default client document is fatal.
			throw new ConfigurationException("missingDefaultConfiguration", CLIENT_XML_IN_JAR);
		}
		
		Document clientXml = null;
		try
		{
			clientXml = parser.parseXml(new InputStreamReader(inputStream, "UTF-8"));
		}
		catch (ParserException e)
		{
			String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"default", "obnonor-client.xml"});
			LogFactory.getLog("ConfigurationLoader").error(msg);
			throw e;
		}

		// Client layers share the key "client.xml" and follow the same default, cross-application,
		// local order.
		Configuration.addConfiguration("client.xml", clientXml);
		
		configPath = PropertiesLoader.getProperty(CLIENT_XML_CROSS_APPLICATION_FILE_PROPERTY);
		if (configPath != null)
		{
			File configFile = new File(configPath);
			try 
			{
				if (configFile.exists())
				{
					clientXml = parser.parseXml(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));
					Configuration.addConfiguration("client.xml", clientXml);
				}
			} 
			catch (IOException e) 
			{
				throw new ConfigurationException("ioExceptionOnReadServerWideFile", new String[]{"obnonor-cient.xml", configFile.getAbsolutePath()});
			}
			catch (ParserException e)
			{
				String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"cross-application", "obnonor-client.xml"});
				LogFactory.getLog("ConfigurationLoader").error(msg);
				throw e;
			}
		}
		
		// The local obnonor-client.xml is read from /WEB-INF by default; its location
		// can be changed with the property ObnonorServer.clientXmlLocation.
		// If it is not found, this layer is skipped; if it can not be parsed, an exception is thrown.
		String clientXmlLocation = PropertiesLoader.getProperty("ObnonorServer.clientXmlLocation", "/WEB-INF/obnonor-client.xml");
		inputStream = context.getResourceAsStream(clientXmlLocation);
		
		if (inputStream != null) 
		{
			try 
			{
				clientXml = parser.parseXml(new InputStreamReader(inputStream, "UTF-8"));
			} 
			catch (ParserException e) 
			{
				String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"local", "obnonor-client.xml"});
				LogFactory.getLog("ConfigurationLoader").error(msg);
				throw e;
			}
			Configuration.addConfiguration("client.xml", clientXml);
		}
		
		PerformanceMeterFactory.getPerformanceMeter("ConfigurationLifecycleMonitor");
		
		// Load default for desktop client deployment
		inputStream = classLoader.getResourceAsStream(DESKTOP_CLIENT_DEPLOYMENT_XML_IN_JAR);
		// Unlike the server and client defaults, a missing desktop deployment default is skipped
		// rather than fatal.
		if (inputStream != null) {
			try {
				// The clientXml variable is reused; from here on it holds desktop deployment
				// documents, stored under "desktop-client-deployment.xml".
				clientXml = parser.parseXml(new InputStreamReader(inputStream, "UTF-8"));
			} catch (ParserException e) {
				String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"default", "obnonor-desktop-client-deployment.xml"});
				LogFactory.getLog("ConfigurationLoader").error(msg);
				throw e;
			}
			Configuration.addConfiguration("desktop-client-deployment.xml", clientXml);
		}
		
		// Load cross-application for desktop client deployment 
		configPath = PropertiesLoader.getProperty(DESKTOP_CLIENT_DEPLOYMENT_XML_CROSS_APPLICATION_FILE_PROPERTY);
		if (configPath != null) {
			File configFile = new File(configPath);
			try {
				if (configFile.exists()) {
					clientXml = parser.parseXml(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));
					Configuration.addConfiguration("desktop-client-deployment.xml", clientXml);
				}
			} catch (IOException e) {
				throw new ConfigurationException("ioExceptionOnReadServerWideFile", new String[]{"obnonor-cient.xml", configFile.getAbsolutePath()});
			} catch (ParserException e) {
				String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"cross-application", "obnonor-desktop-client-deployment.xml"});
				LogFactory.getLog("ConfigurationLoader").error(msg);
				throw e;
			}
		}
		
		// Load local configuration for desktop client deployment
		clientXmlLocation = PropertiesLoader.getProperty("ObnonorServer.desktopClientXmlLocation", "/WEB-INF/obnonor-desktop-client-deployment.xml");
		inputStream = context.getResourceAsStream(clientXmlLocation);
		if (inputStream != null) {
			try {
				clientXml = parser.parseXml(new InputStreamReader(inputStream, "UTF-8"));
			} catch (ParserException e) {
				String msg = ResourceDictionary.getMessage(MSG_ERROR_PARSING_CONFIG, ConfigurationLifecycleMonitor.class, new String[]{"local", "obnonor-desktop-client-deployment.xml"});
				LogFactory.getLog("ConfigurationLoader").error(msg);
				throw e;
			}
			Configuration.addConfiguration("desktop-client-deployment.xml", clientXml);
		}
	}
}
