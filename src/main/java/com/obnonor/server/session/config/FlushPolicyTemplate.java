/*
 * Builds one flush policy from a configuration element and pairs it with match rules, so session
 * configuration code can ask whether a client and request fit and, if so, fetch the policy. The
 * constructor reads the policy class name from the configuration child's class attribute, creates
 * the instance and configures it where supported, then builds Rules from the rules child.
 */
package com.obnonor.server.session.config;

import com.obnonor.server.pushconnection.FlushPolicy;
import com.obnonor.server.pushconnection.flushpolicies.ConfigurableFlushPolicy;
import com.obnonor.server.session.SessionConstants;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.session.ClientInfo;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Used by the SessionConfigurationService to create FlushPolicies.
 */
public class FlushPolicyTemplate implements SessionConstants {

    private static final XPath CLASS_NAME = XPathFactory.createXPath("configuration/@class");
    private static final XPath POLICY_RULES_XPATH = XPathFactory.createXPath("rules");

    private FlushPolicy _flushPolicy = null;
    private Element _policyConfiguration = null;
    private Rules _rules = null;

    public FlushPolicyTemplate(Element config) throws ConfigurationException {
        _policyConfiguration = config;
        String classname = CLASS_NAME.evaluateAsString(config);
        // The policy is created once here, and getPolicy hands back this same instance on every
        // call.
        _flushPolicy = createPolicy(classname, config);
        // A null rules element gives Rules that match every client and request.
        _rules = new Rules(POLICY_RULES_XPATH.evaluateAsElement(config));
    }

    public FlushPolicy getPolicy() {
        return _flushPolicy;
    }

    public boolean isMatch(ClientInfo clientInfo, HttpServletRequest request) {
        return _rules.isMatch(clientInfo, request);
    }

    public java.lang.String toString() {
        StringBuffer b = new StringBuffer(_policyConfiguration.toXmlWithoutAutoAssignedIds(true));
        return b.toString();
    }

    private FlushPolicy createPolicy(String classname, Element config) throws ConfigurationException {
        try {
            Class policyClass = Class.forName(classname);
            // Needs a public no-argument constructor; otherwise the reflective call fails and the
            // failure is reported as classLoadFailure.
            Object obj = policyClass.newInstance();
            if (!(obj instanceof FlushPolicy)) {
                throw new ConfigurationException("invalidClass", new String[]{classname, "com.obnonor.server.pushconnection.FlushPolicy"});
            }

            if (obj instanceof ConfigurableFlushPolicy) {
                ConfigurableFlushPolicy policy = (ConfigurableFlushPolicy) obj;
                // Receives the whole template element, not just its configuration child.
                policy.configure(config);
            }
            return (FlushPolicy) obj;
        } catch (InstantiationException e) {
            throw new ConfigurationException("classLoadFailure", classname, e);
        } catch (IllegalAccessException e) {
            throw new ConfigurationException("classLoadFailure", classname, e);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("missingClass", classname, e);
        }
    }
}
