/*
 * Plugin hook that, once loaded, runs the base plugin setup and then makes a form request
 * container available from the client session.
 */
package com.obnonor.client.form;

import com.obnonor.client.ClientSession;
import com.obnonor.client.plugin.Plugin;
import com.obnonor.client.plugin.PluginFile;

public class FormRequestPlugin extends Plugin {
    /**
     * Registers the form request container with the session.
     */
    public void pluginLoaded(ClientSession clientSession, PluginFile pluginFile) {
        super.pluginLoaded(clientSession, pluginFile);

        // FormRequestService.getFormRequestContainer later fetches the container by this same
        // name.
        clientSession.addContainer(FormRequestService.FORM_REQUEST_CONTAINER_NAME,
                                   new FormRequestContainerImpl(clientSession));
    }
}
