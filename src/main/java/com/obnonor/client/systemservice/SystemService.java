package com.obnonor.client.systemservice;

/**
 * Exposes system related services.
 */
 public interface SystemService {
    /**
     * Closes the current client application.
     *
     * <p>XPath Execution is:</p>
     * <ul><code>
     * SystemService.closeApplication()
     * </code></ul>
     *
     */
    public void closeApplication();
}
