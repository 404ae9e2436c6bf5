package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.NetService;

/**
 * Supplies the underlying NetService instance.
 */
public interface NetServiceSupplier
{
    /**
     * Returns the NetService this supplier holds.
     */
    NetService getNetService();
}
