package com.obnonor.client;

import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.displayservice.FocusService;
import com.obnonor.client.macro.MacroContainer;
import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.printservice.PrintService;
import com.obnonor.client.soundservice.SoundService;
import com.obnonor.client.tags.PluginRegistry;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.client.typeconversionservice.TypeConversionService;
import com.obnonor.client.webservices.WebServiceBroker;
import com.obnonor.session.NxSession;

/**
 * ClientSession is interface which represents the state of Obnonor client
 * session. It groups together all the various services which the client platform
 * provides the client.
 */
public interface ClientSession extends NxSession {
	/**
	 * @return the client's MCO container object which contains all of the MCO
	 *         objects currently installed in the client.
	 */
	McoContainer getMcoContainer();

	/**
	 * @return the client's per-session system container.
	 *         <p>
	 *         This container contains the MCOs and instances not tied to
	 *         the object model, but still required by the system.
	 */
	Container getSystemContainer();

	/**
	 * @return the Macro container containing the mcos corresponding to all
	 *         macro objects on the Xml page.
	 */
	MacroContainer getMacroContainer();

	/**
	 * @return the FocusService class instance
	 */
	FocusService getFocusService();

	/**
	 * @return the NetService class instance
	 */
	NetService getNetService();

	/**
	 * @return the WebServiceBroker which manages communication with custom SOAP
	 *         server applications.
	 */
	WebServiceBroker getWebServiceBroker();

	/**
	 * @return the PrintService class instance
	 */
	PrintService getPrintService();

	/**
	 * @return the DisplayService class instance
	 */
	DisplayService getDisplayService();

	/**
	 * @return the SoundService class instance
	 */
	SoundService getSoundService();

	/**
	 * @return the TypeConversionService instance
	 */
	TypeConversionService getTypeConversionService();

	/**
	 * @return the EventHandler instance
	 */
	EventHandler getEventHandler();

	/**
	 * Adds a handler which will be notified of exceptions and other errors so
	 * they may be recovered from or displayed in a suitable manner.
	 * 
	 * @see DialogExceptionHandler
	 */
	void addExceptionHandler(ExceptionHandler handler);

	/**
	 * Report an error to the user in an appropriate manner.
	 */
	void handleException(int whatFailed, Exception ex);

	/**
	 * @return instance of the UiContentHandler interface that allows tag
	 *         objects to parse subtrees
	 */
	UiContentHandler getUiContentHandler();

	/**
	 * @return the UI Update Queue.
	 */
	UiUpdateQueue getUiUpdateQueue();

	/**
	 * @return the JavascriptService
	 */
	public JavascriptService getJavascriptService();
	
	/**
	 * Get the servlet container's init paramter for the specified key.
	 */
	String getParameter(String key);
	
	
	public Container getContainer(String uid);
	
	/**
	 * Restarts the session.
	 */
	void restart();
    
    /**
     * Returns the plugin registry for the current session.
     */
    public PluginRegistry getPluginRegistry();
    
    /**
     * Registers a container under a uid, making URLs with that prefix routable to it through
     * getContainer.
     */
    public void addContainer(String uid,Container c);
}
