/*
 * Picks the session configuration for a client. At init it builds a default template from the
 * default-session-configuration element and an ordered list of templates from every
 * session-configuration element in each client.xml document. Both createConfigForSession and
 * getMatchingFlushPolicy scan that list through findMatchingTemplate, use the first template whose
 * isMatch accepts the client and request, and otherwise fall back to the default template. Each
 * public lookup is timed by the performance meter, and init must run before any lookup or status
 * call, since they read the fields it sets.
 */
package com.obnonor.server.session.config;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.pushconnection.FlushPolicy;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.server.util.Token;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Reference implementation for configuring the settings of a server session.
 */
public class SessionConfigurationServiceImpl extends ServiceImpl implements SessionConfigurationService {

    private static final String DESCRIPTION = ResourceDictionary.getMessage("description", SessionConfigurationServiceImpl.class);

    private static final String DETAILS = "details";
    private static final String UNSUPPORTED_SETTING_FORMAT = "unsupportedSettingFormat";

    private static final XPath DEFAULT_SESSION_CONFIG_TEMPLATE_XPATH = XPathFactory.createXPath("/client-app/session-configurations/default-session-configuration");
    private static final XPath SESSION_CONFIG_TEMPLATE_XPATH = XPathFactory.createXPath("/client-app/session-configurations/session-configuration");

    private List _sessionConfigurationTemplates = null;
    private SessionConfigurationTemplate _defaultTemplate = null;

    /**
     * Relies on init having set both fields; the template texts are XML-encoded before they go
     * into the details message.
     */
    protected String getStatusDetails() {
        return ResourceDictionary.getMessage(DETAILS, SessionConfigurationServiceImpl.class, new String[]{
            XmlUtils.encode(_defaultTemplate.toString()), XmlUtils.encode(_sessionConfigurationTemplates.toString())
        });
    }

    protected void init() throws ServiceException {
        try {
            _defaultTemplate = new SessionConfigurationTemplate(Configuration.getElement(DEFAULT_SESSION_CONFIG_TEMPLATE_XPATH, "client.xml"));
            _sessionConfigurationTemplates = createSessionConfigTemplates();

        } catch (ConfigurationException e) {
            // An unsupportedSettingFormat failure gets an extra log line before it is wrapped;
            // every ConfigurationException ends as an initializationFailure ServiceException.
            if (e.getMessageId().equals(UNSUPPORTED_SETTING_FORMAT)) {
                this.getLog().error(ResourceDictionary.getMessage(UNSUPPORTED_SETTING_FORMAT, SessionConfigurationServiceImpl.class));
            }
            throw new ServiceException("initializationFailure", "SessionConfigurationService", e);
        }
    }

    protected void deinit() throws ServiceException {
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public FlushPolicy getMatchingFlushPolicy(ClientInfo clientInfo, HttpServletRequest request) {
        // Stopping the meter in finally records the call even when a template throws.
        Token tok = getPerformanceMeter().start("getMatchingFlushPolicy()");
        try {
            SessionConfigurationTemplate template = findMatchingTemplate(clientInfo, request);
            if (template != null) {
                return template.getMatchingFlushPolicy(clientInfo, request);
            }

            // No listed template matched, so the default template decides.
            return _defaultTemplate.getMatchingFlushPolicy(clientInfo, request);
        } finally {
            getPerformanceMeter().stop(tok);
        }
    }

    public InitialSessionConfig createConfigForSession(ServerSession session, HttpServletRequest request) {
        Token tok = getPerformanceMeter().start("createConfigForSession()");
        try {
            // The client info comes from the session here, while getMatchingFlushPolicy takes it
            // as an argument.
            ClientInfo clientInfo = session.getClientInfo();
            SessionConfigurationTemplate template = findMatchingTemplate(clientInfo, request);
            if (template != null) {
                return template.createConfig(session);
            }

            return _defaultTemplate.createConfig(session);
        } finally {
            getPerformanceMeter().stop(tok);
        }
    }

    private SessionConfigurationTemplate findMatchingTemplate(ClientInfo clientInfo, HttpServletRequest request) {
        SessionConfigurationTemplate template = null;
        // Order matters: when two templates both match, only the earlier one is used, and an empty
        // list returns null.
        for (int i = 0; i < _sessionConfigurationTemplates.size(); i++) {
            template = (SessionConfigurationTemplate) _sessionConfigurationTemplates.get(i);
            if (template.isMatch(clientInfo, request)) {
                return template;
            }
        }

        return null;
    }

    private List createSessionConfigTemplates() throws ConfigurationException {
        List templates = new ArrayList();
        // Every document named client.xml contributes, in the order Configuration returns them,
        // and within each document elements are added in the order the XPath evaluation returns
        // them; this list order sets match priority.
        List configDocs = Configuration.getDocumentsByName("client.xml");
        Document configDoc = null;
        SessionConfigurationTemplate template = null;
        Vector v = null;

        for (int i = 0; i < configDocs.size(); i++) {
            configDoc = (Document) configDocs.get(i);
            v = SESSION_CONFIG_TEMPLATE_XPATH.evaluate(configDoc);
            // A document without session-configuration elements adds nothing, and a null result is
            // also tolerated.
            if (v != null && v.size() > 0) {
                for (int j = 0; j < v.size(); j++) {
                    Element e = (Element) v.get(j);
                    // A ConfigurationException from any template stops the whole build and
                    // propagates to init.
                    template = new SessionConfigurationTemplate(e);
                    templates.add(template);
                }
            }
        }
        return templates;
    }

}
