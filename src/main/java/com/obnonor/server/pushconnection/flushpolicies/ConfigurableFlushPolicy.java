package com.obnonor.server.pushconnection.flushpolicies;

import com.obnonor.server.pushconnection.FlushPolicy;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.xml.Element;

/**
 * ConfigurableFlushPolicy is a FlushPolicy that supports configuring itself
 * from an XML Element
 */
public interface ConfigurableFlushPolicy extends FlushPolicy {
    /**
     * Configures the policy from the policy XML element.
     * 
     * @param policy
     *            the XML policy element configuring the policy.
     * @throws ConfigurationException
     *             if the policy cannot be configured as requested.
     */
    public void configure(Element policy) throws ConfigurationException;
}
