/*
 * Builds per-session settings from one session-configuration XML element: a Rules object decides
 * whether the template applies to a client and request, and a Config object holds the push,
 * polling, messaging and flush-policy settings. Config resolves each setting in a fixed order. It
 * first fails if the setting exists at its deprecated location in client.xml, then takes the
 * template's own child element, then falls back to the default session configuration in
 * client.xml, and fails if that is missing too. createConfig copies the resolved values into an
 * InitialSessionConfig for a session, and getMatchingFlushPolicy returns the policy of the first
 * matching flush-policy template.
 */
package com.obnonor.server.session.config;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.pushconnection.FlushPolicy;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathException;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SessionConfigurationTemplate implements SessionConstants
{
	/**
	 * Relative paths, evaluated against the session-configuration element passed to the
	 * constructor.
	 */
	private static final XPath RULES_XPATH = XPathFactory.createXPath("rules");
	private static final XPath CONFIGURATION_XPATH = XPathFactory.createXPath("configuration");

	private static final String RELIABLE_POLLING_INTERVAL_XPATH = 
		"/client-app/session-configurations/default-session-configuration/configuration/default-reliable-polling-interval/text()";
	
	/**
	 * Read once when the class loads, with 5000L passed to Configuration.getInterval as the value
	 * to use when client.xml has no setting at that path.
	 */
	public static final long DEFAULT_RELIABLE_POLLING_INTERVAL = 
		Configuration.getInterval(RELIABLE_POLLING_INTERVAL_XPATH, "client.xml", 5000L);

	
	private Rules _rules = null;
	private Config _config = null;
	
	
	/**
	 * Rules is built before Config, and a ConfigurationException from either propagates, so no
	 * template is created when any setting fails to resolve.
	 */
	SessionConfigurationTemplate(Element sessionConfigElement) throws ConfigurationException
	{
		_rules = new Rules(RULES_XPATH.evaluateAsElement(sessionConfigElement));
		_config = new Config(CONFIGURATION_XPATH.evaluateAsElement(sessionConfigElement));
	}
	
	
	/**
	 * Builds a new InitialSessionConfig on each call, with the session's document registry. The
	 * constructor arguments are positional, so their order here must match the
	 * InitialSessionConfig constructor exactly, with the polling-at-startup flag last.
	 */
	public InitialSessionConfig createConfig(ServerSession session)
	{
		InitialSessionConfig config =
			new InitialSessionConfig(
				session.getDocumentRegistry(),
				_config.isPushConnectionEnabledOnStartup(),
				_config.isReliableMessagingEnabled(),   
				_config.getPollingInterval(),
				_config.isServerUiDomEnabled(),
				_config.getMessageTTL(),
				_config.getCacheCleanupPeriod(),
				_config.isPollingEnabledAtStartup());
		
		return config;
	}
	

	/**
	 * Return the first flush policy that matches.
	 * @param clientInfo
	 * @return FlushPolicy or null if none is found.
	 */
	public FlushPolicy getMatchingFlushPolicy(ClientInfo clientInfo, HttpServletRequest request)
	{
		// Stays null when no template matches. The first match wins, so the order of the policy
		// elements in the configuration sets their priority: if the first and third policies both
		// match, the first one's policy is returned.
		FlushPolicy returnVal = null;
		List templates = _config.getFlushPolicyTemplates();
		if (templates != null)
		{
			for (int i = 0; i < templates.size(); i++)
			{
				FlushPolicyTemplate template = (FlushPolicyTemplate) templates.get(i);
				if (template.isMatch(clientInfo, request))
				{
					returnVal = template.getPolicy(); 
					break;
				}
			}
		}
		return returnVal;
	}
	
	
	/**
	 * Delegates to the rules read from the "rules" child, which decide whether this template
	 * applies to the given client and request.
	 */
	public boolean isMatch(ClientInfo clientInfo, HttpServletRequest request)
	{
		return _rules.isMatch(clientInfo, request);
	}
	
	/**
	 * Diagnostic text: the rules and then the configuration XML, wrapped in square brackets.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[\n");
		buffer.append(_rules.toString()).append("\n");
		buffer.append(_config.toString()).append("\n]");
		return buffer.toString();	
	}

	/**
	 * Holds the settings resolved at construction, using three path families: relative paths into
	 * this template, absolute paths to the default session configuration, and absolute deprecated
	 * paths that are rejected if present.
	 */
	private final static class Config
	{
		/**
		 * ResourceDictionary key for the message logged when a single flush policy cannot be
		 * built.
		 */
		private static final String MSG_PROBLEM_LOADING_OR_CONFIGURING_POLICY = "problemLoadingOrConfiguringPolicy";
		
		private static final XPath FLUSH_POLICIES_XPATH =
			XPathFactory.createXPath("push-connection-flush-policies");
			
		/**
		 * Evaluated against the resolved flush-policies element, not the configuration element.
		 */
		private static final XPath POLICY_CHILDREN_XPATH =
			XPathFactory.createXPath("policy");
		private static final XPath PUSH_CONNECTION_ENABLED_ON_STARTUP_XPATH =
			XPathFactory.createXPath("establish-push-connection-on-startup");
	
		private static final XPath RELIABLE_MESSAGING_ENABLED_XPATH = 
			XPathFactory.createXPath("reliable-messaging-enabled");
		private static final XPath SERVER_UI_DOM_ENABLED_XPATH =
			XPathFactory.createXPath("server-ui-dom-enabled");
		private static final XPath POLLING_ENABLED_ON_STARTUP_XPATH =
			XPathFactory.createXPath("begin-polling-on-startup");
		private static final XPath POLLING_INTERVAL_XPATH =
			XPathFactory.createXPath("polling-interval");
		private static final XPath MESSAGE_TTL_XPATH =
			XPathFactory.createXPath("message-time-to-live");
		private static final XPath CACHE_CLEANUP_PERIOD_XPATH =
			XPathFactory.createXPath("message-cache-cleanup-task-period");
			
			
		//Default Session Configuration
		private static final String DEFAULT_CONFIG_PATH = "/client-app/session-configurations/default-session-configuration/configuration";

		private static final XPath DEFAULT_FLUSH_POLICIES_XPATH = XPathFactory.createXPath(
			DEFAULT_CONFIG_PATH + "/push-connection-flush-policies");
		private static final XPath DEFAULT_PUSH_CONNECTION_ENABLED_ON_STARTUP_XPATH = XPathFactory.createXPath(
			DEFAULT_CONFIG_PATH + "/establish-push-connection-on-startup");
		private static final XPath DEFAULT_RELIABLE_MESSAGING_ENABLED_XPATH = XPathFactory.createXPath(
			DEFAULT_CONFIG_PATH + "/reliable-messaging-enabled");
		private static final XPath DEFAULT_SERVER_UI_DOM_ENABLED_XPATH = XPathFactory.createXPath(
			DEFAULT_CONFIG_PATH + "/server-ui-dom-enabled");
		private static final XPath DEFAULT_POLLING_ENABLED_ON_STARTUP_XPATH = XPathFactory.createXPath(
			DEFAULT_CONFIG_PATH + "/begin-polling-on-startup");
		private static final XPath DEFAULT_POLLING_INTERVAL_XPATH = XPathFactory.createXPath(
			DEFAULT_CONFIG_PATH + "/polling-interval");
		private static final XPath DEFAULT_MESSAGE_TTL_XPATH = XPathFactory.createXPath(
			DEFAULT_CONFIG_PATH + "/message-time-to-live");
		private static final XPath DEFAULT_CACHE_CLEANUP_PERIOD_XPATH = XPathFactory.createXPath(
			DEFAULT_CONFIG_PATH + "/message-cache-cleanup-task-period");


		//Deprecated XPaths
		private static final String DEPRECATED_CONFIG_PATH = "/client-app/default-session-config";

		private static final XPath DEPRECATED_FLUSH_POLICIES_XPATH = XPathFactory.createXPath(
			"/client-app/push-connection-flush-policies");
		private static final XPath DEPRECATED_PUSH_CONNECTION_ENABLED_ON_STARTUP_XPATH = XPathFactory.createXPath(
			DEPRECATED_CONFIG_PATH + "/establish-push-connection-on-startup");
		private static final XPath DEPRECATED_RELIABLE_MESSAGING_ENABLED_XPATH = XPathFactory.createXPath(
			DEPRECATED_CONFIG_PATH + "/reliable-messaging-enabled");
		private static final XPath DEPRECATED_SERVER_UI_DOM_ENABLED_XPATH = XPathFactory.createXPath(
			DEPRECATED_CONFIG_PATH + "/server-ui-dom-enabled");
		private static final XPath DEPRECATED_POLLING_ENABLED_ON_STARTUP_XPATH = XPathFactory.createXPath(
			DEPRECATED_CONFIG_PATH + "/begin-polling-on-startup");
		private static final XPath DEPRECATED_POLLING_INTERVAL_XPATH = XPathFactory.createXPath(
			DEPRECATED_CONFIG_PATH + "/polling-interval");
		private static final XPath DEPRECATED_MESSAGE_TTL_XPATH = XPathFactory.createXPath(
			DEPRECATED_CONFIG_PATH + "/message-time-to-live");
		private static final XPath DEPRECATED_CACHE_CLEANUP_PERIOD_XPATH = XPathFactory.createXPath(
			DEPRECATED_CONFIG_PATH + "/message-cache-cleanup-task-period");
		
			
			
			
		/**
		 * Initial values are always replaced, because the constructor either assigns every field
		 * or throws.
		 */
		private boolean _isPushConnectionEnabledAtStartup = false;
		private boolean _isReliableMessagingEnabled       = false;
		private boolean _isServerUiDomEnabled             = false;
		private boolean _isPollingEnabledAtStartup        = false;
		private long    _pollingInterval = -1;
		private long    _messageTTL      = -1;
		private long 	_cacheCleanupPeriod	= -1;
		
		private List    _flushPolicyTemplates = null;
		
		
		/**
		 * Settings resolve in this order and the first failure aborts construction, so a bad
		 * boolean setting is reported before any interval or flush-policy problem.
		 */
		Config(Element configElement) throws ConfigurationException
		{
			_isPushConnectionEnabledAtStartup = getBooleanValue(PUSH_CONNECTION_ENABLED_ON_STARTUP_XPATH, configElement, 
				DEFAULT_PUSH_CONNECTION_ENABLED_ON_STARTUP_XPATH, DEPRECATED_PUSH_CONNECTION_ENABLED_ON_STARTUP_XPATH);
			_isReliableMessagingEnabled = getBooleanValue(RELIABLE_MESSAGING_ENABLED_XPATH, configElement, 
				DEFAULT_RELIABLE_MESSAGING_ENABLED_XPATH, DEPRECATED_RELIABLE_MESSAGING_ENABLED_XPATH);
			_isServerUiDomEnabled = getBooleanValue(SERVER_UI_DOM_ENABLED_XPATH, configElement, 
				DEFAULT_SERVER_UI_DOM_ENABLED_XPATH, DEPRECATED_SERVER_UI_DOM_ENABLED_XPATH);
			_isPollingEnabledAtStartup = getBooleanValue(POLLING_ENABLED_ON_STARTUP_XPATH, configElement, 
				DEFAULT_POLLING_ENABLED_ON_STARTUP_XPATH, DEPRECATED_POLLING_ENABLED_ON_STARTUP_XPATH);
			_pollingInterval = getIntervalValue(POLLING_INTERVAL_XPATH, configElement, 
				DEFAULT_POLLING_INTERVAL_XPATH, DEPRECATED_POLLING_INTERVAL_XPATH);
			_messageTTL = getIntervalValue(MESSAGE_TTL_XPATH, configElement, 
				DEFAULT_MESSAGE_TTL_XPATH, DEPRECATED_MESSAGE_TTL_XPATH);
			_cacheCleanupPeriod = getIntervalValue(CACHE_CLEANUP_PERIOD_XPATH, configElement, 
				DEFAULT_CACHE_CLEANUP_PERIOD_XPATH, DEPRECATED_CACHE_CLEANUP_PERIOD_XPATH);
			
			_flushPolicyTemplates = createFlushPolicyTemplates(FLUSH_POLICIES_XPATH, configElement, 
				DEFAULT_FLUSH_POLICIES_XPATH, DEPRECATED_FLUSH_POLICIES_XPATH);
		}

		public String toString()
		{
			return toXml();
		}


		/**
		 * Diagnostic XML only: intervals carry a " ms." suffix, so the output is not in the format
		 * the setting parsers read. It relies on _flushPolicyTemplates being non-null, which the
		 * constructor guarantees.
		 */
		public String toXml()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("<configuration>\n\n");
			buffer.append("<establish-push-connection-on-startup>");
			buffer.append(_isPushConnectionEnabledAtStartup);
			buffer.append("</establish-push-connection-on-startup>\n");
			buffer.append("<reliable-messaging-enabled>");
			buffer.append(_isReliableMessagingEnabled);
			buffer.append("</reliable-messaging-enabled>\n");
			buffer.append("<server-ui-dom-enabled>");
			buffer.append(_isServerUiDomEnabled);
			buffer.append("</server-ui-dom-enabled>\n");
			buffer.append("<begin-polling-on-startup>");
			buffer.append(_isPollingEnabledAtStartup);
			buffer.append("</begin-polling-on-startup>\n");
			buffer.append("<polling-interval>");
			buffer.append(_pollingInterval).append(" ms.");
			buffer.append("</polling-interval>\n");
			buffer.append("<message-time-to-live>");
			buffer.append(_messageTTL).append(" ms.");
			buffer.append("</message-time-to-live>\n");
			buffer.append("<message-cache-cleanup-task-period>");
			buffer.append(_cacheCleanupPeriod).append(" ms.");
			buffer.append("</message-cache-cleanup-task-period>\n");
			
			
			buffer.append("<push-connection-flush-policies>");
			Iterator iter = _flushPolicyTemplates.iterator();
			while (iter.hasNext())
			{
				FlushPolicyTemplate template = (FlushPolicyTemplate) iter.next();
				buffer.append(template.toString());
			}
			buffer.append("\n</push-connection-flush-policies>\n\n");
			buffer.append("</configuration>");
			return buffer.toString();
		}


		boolean isPushConnectionEnabledOnStartup()
		{
			return _isPushConnectionEnabledAtStartup;
		}

		boolean isReliableMessagingEnabled()
		{
			return _isReliableMessagingEnabled;
		}

		boolean isServerUiDomEnabled()
		{
			return _isServerUiDomEnabled;
		}


		boolean isPollingEnabledAtStartup()
		{
			return _isPollingEnabledAtStartup;
		}
		
		long getPollingInterval()
		{
			return _pollingInterval;
		}
		
		long getMessageTTL()
		{
			return _messageTTL;	
		}
		
		
		long getCacheCleanupPeriod()
		{
			return _cacheCleanupPeriod;
		}
		

		List getFlushPolicyTemplates()
		{
			return _flushPolicyTemplates;
		}				
		
		
		/**
		 * Reads a boolean from the given element, falling back to the default
		 * session configuration. Fails if the deprecated setting is present.
		 */		
		private boolean getBooleanValue(XPath xpath, Element context,
			XPath defaultXpath, XPath deprecatedXpath) 
				throws ConfigurationException
		{
			
			//Deprecated setting format is no longer supported.
			Boolean value = Configuration.getBoolean(deprecatedXpath, "client.xml");
			// The deprecated check runs before the template's own value is read, so a template
			// that sets the value still fails while the old location remains in client.xml.
			if (value != null)
			{
				throw new ConfigurationException(
					"unsupportedSettingFormat", 
					new String[] {deprecatedXpath.getExpression()});	
			}
		
			// An element with no text child, such as an empty <server-ui-dom-enabled/>, falls
			// through to the default rather than producing false.
			Element element = xpath.evaluateAsElement(context);
			if (element != null)
			{
				String text = element.getFirstTextChild(); 
				if (text != null)
				{
					return Configuration.parseBoolean(text);
				}
			}
			// Reached only when the template gives no usable text. The default session
			// configuration must then supply the value, or the whole template is rejected.
			value = Configuration.getBoolean(defaultXpath, "client.xml");
			if (value == null)
			{
				throw new ConfigurationException(
					"missingDefaultSetting", 
					new String[] {defaultXpath.getExpression()});
			}
			
			return value.booleanValue();
		}
		
		
		/**
		 * Reads an interval from the given element, falling back to the default
		 * session configuration. Fails if the deprecated setting is present.
		 */
		private long getIntervalValue(XPath xpath, Element context,
			XPath defaultXpath, XPath deprecatedXpath) 
				throws ConfigurationException
		{
			// Uses the same three-step order as getBooleanValue: reject the deprecated location,
			// then use the template's text, then use the default configuration.
			Long value = Configuration.getInterval(deprecatedXpath, "client.xml");
			if (value != null)
			{
				throw new ConfigurationException(
					"unsupportedSettingFormat", 
					new String[] {deprecatedXpath.getExpression()});	
			}
		
			Element element = xpath.evaluateAsElement(context);
			if (element != null)
			{
				String text = element.getFirstTextChild(); 
				if (text != null)
				{
					// The text is converted by Configuration.parseInterval. An empty element falls
					// through to the default in the same way as boolean settings.
					return Configuration.parseInterval(text);
				}
			}

			value = Configuration.getInterval(defaultXpath, "client.xml");
			if (value == null)
			{
				throw new ConfigurationException(
					"missingDefaultSetting", 
					new String[] {defaultXpath.getExpression()});	
			}
			
			return value.longValue();
		}


		private List createFlushPolicyTemplates(XPath xpath, Element configElement, 
			XPath defaultXpath, XPath deprecatedXpath) 
				throws ConfigurationException
		{
			// Filled in document order, which getMatchingFlushPolicy relies on to give the first
			// listed policy priority.
			List policyTemplates = new ArrayList();
			Element policiesElement = null;
			
			
			//If this exists - throw an ex
			policiesElement = Configuration.getElement(deprecatedXpath, "client.xml");
			// A flush-policies element at the deprecated /client-app location rejects every
			// template, even one that defines its own policies.
			if (policiesElement != null)
			{
				throw new ConfigurationException(
					"unsupportedSettingFormat", 
					new String[] {deprecatedXpath.getExpression()});	
			}			

			// The fallback depends only on whether the element exists. A present but empty
			// policies element is kept and yields an empty list instead of the default policies.
			policiesElement = xpath.evaluateAsElement(configElement);
			if (policiesElement == null)
			{
				policiesElement = Configuration.getElement(defaultXpath, "client.xml");	
				if (policiesElement == null)
				{
					throw new ConfigurationException(
						"missingDefaultSetting", 
				new String[] {defaultXpath.getExpression()});
				}
			}
						
			
			
			// Each policy child element becomes one FlushPolicyTemplate. Other children of the
			// policies element are not selected by this path.
			Vector policyNodes = POLICY_CHILDREN_XPATH.evaluate(policiesElement);
			Enumeration policies = policyNodes.elements();
			
			while (policies.hasMoreElements())
			{
				Element policyConfig = (Element) policies.nextElement();
				// A policy that fails to build is logged with its XML and skipped, not treated as
				// fatal. With three policy elements, one of them invalid, the list holds two
				// templates, and the others keep their relative order.
				try
				{
					FlushPolicyTemplate template = new FlushPolicyTemplate(policyConfig);
					policyTemplates.add(template);
				}
				catch (XPathException ex)
				{
					s_log.exception(
						ResourceDictionary.getMessage(
							MSG_PROBLEM_LOADING_OR_CONFIGURING_POLICY,
							SessionConfigurationTemplate.class, 
							new String[] {policyConfig.toXmlWithoutAutoAssignedIds(true)}),
						ex);
				}
				catch (ConfigurationException ex)
				{
					s_log.exception(
						ResourceDictionary.getMessage(
							MSG_PROBLEM_LOADING_OR_CONFIGURING_POLICY,
							SessionConfigurationTemplate.class, 
							new String[] {policyConfig.toXmlWithoutAutoAssignedIds(true)}),
						ex);
				}
			}
			
			
			// Never null: either a list, possibly empty, is returned or an exception was thrown
			// earlier.
			return policyTemplates;
		}
	}
}
