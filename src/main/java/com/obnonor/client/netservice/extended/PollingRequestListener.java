/*
 * Receives polling request outcomes: completion, or failure with a flag and exception.
 */
package com.obnonor.client.netservice.extended;

import com.obnonor.client.netservice.NetServiceException;

public interface PollingRequestListener {

    void requestCompleted();

    void requestFailed(boolean flag, NetServiceException exception);
}
