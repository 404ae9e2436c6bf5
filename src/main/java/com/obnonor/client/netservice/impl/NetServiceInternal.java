/*
 * Extends NetService with getters for the request, messaging and synchronization services that
 * callers inside this package can reach.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.extended.MessagingService;
import com.obnonor.client.netservice.extended.SynchronizationService;

public interface NetServiceInternal extends NetService
{
    RequestService getRequestService();
    MessagingService getMessagingService();
    SynchronizationService getSynchronizationService();
}
