/*
 * Serves as the root AWT panel of the client; it is built by instance(), then init() and start()
 * are called, and optionally run(). init() reads parameters from the applet, falling back to the
 * given Hashtable, and builds a ClientSessionImpl, the root NDesktopPane and the sound,
 * Javascript, clipboard and network services. start() binds a DocRootBridge to the "nxml" document
 * root, loads mapping, stylesheet, plugin and exception-handler files, and requests the start
 * page. run() moves the panel into the applet. Key events are redirected to a focus delegate or to
 * the shortcut manager. destroy() unregisters everything and clears the session, so init() must
 * run again before start(), as restart() does.
 */
package com.obnonor.client.applet;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.JavascriptService;
import com.obnonor.client.component.NDesktopPane;
import com.obnonor.client.component.NDialog;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.launcher.DefaultJvmDetector;
import com.obnonor.client.mco.AppletBeanLoader;
import com.obnonor.client.mco.BeanLoader;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.soundservice.SoundServiceImpl;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.UrlUtils;
import com.obnonor.util.Utils;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * <p>This is the start point for the client.
 * Client panel is a container for NDesktopPane that implements Applet functionality.
 *
 */
public class ClientPanel extends Panel implements Runnable, KeyListener {

	protected ClientSessionImpl _clientSession;

	private DocRootBridge _docRootBridge;

	private Hashtable _parameters;

	/**
	 * Kept so that replaceRootPane can add the same dialog to each new root pane.
	 */
	private NDialog _exceptionDialog;
	private NDesktopPane _rootPane;

    /**
     * When non-null, processKeyEvent forwards every key event to this panel instead of handling it
     * itself; set by requestFocusOn and cleared by destroy.
     */
    private NPanel _focusDelegate;


	/**
	 * May be null; then the server URL comes from the "server" parameter, no bean loader is set,
	 * and status, detector and run calls do nothing.
	 */
	private Applet _applet;

	/**
	 * Read and URL-decoded in initRequiredParams, then passed to requestStartPage in start.
	 */
	private String _initialPage;

	/**
	 * Filled lazily by disableDefaultFocusManager and reused on later calls.
	 */
	static Class setClass;

	/**
	 * Constructor
	 */
	protected ClientPanel(Applet applet, Hashtable params) {

		super();

		_applet = applet;

	    setFont(Style.getFont("SansSerif", Font.PLAIN, 11));
		setLayout(new BorderLayout());
		setForeground(Color.black);


		// Must be assigned before the first getParameter call below, which falls back to this
		// table.
		_parameters = params;

		// "true", "enabled" and "on" in any case, or exactly "1", set the flag to true; any other
		// present value sets it to false; an absent parameter leaves it unchanged.
		String isShortSeed = getParameter("is-short-seed");
		if(isShortSeed!=null){
			Utils.setIsShortSeed("true".equalsIgnoreCase(isShortSeed)||
								 "1".equals(isShortSeed)||
								 "enabled".equalsIgnoreCase(isShortSeed)||
								 "on".equalsIgnoreCase(isShortSeed));
		}

		//add KeyListener to handle global shortcuts
		addKeyListener(this);

	}


	/**
	 *	Factory method to create the right version of the client.
	 *  On a 1.1 JVM a plain ClientPanel is created, otherwise a ClientPanel12.
	 */
	public static ClientPanel instance(Applet applet, Hashtable params){
		if(PlatformInfo.isJvm11()){
			return(new ClientPanel(applet, params));
		}
		else {
			return(new ClientPanel12(applet, params));
		}
	}


	/**
	 * Returns ClientSession
	 * @return com.obnonor.client.ClientSession
	 */
	public ClientSession getClientSession(){
		return (_clientSession);
	}
	
	public NDesktopPane getRootPane(){
		return (_rootPane);
	}
	
	void replaceRootPane(NDesktopPane newRootPane){
		// Needs _clientSession to be set, because the focus request below goes through its
		// application context.
		if(_rootPane != null){
			this.remove(_rootPane);
		}
		
		_rootPane = newRootPane;

        //New root pane
        _clientSession.getApplicationContext().getFocusManager().requestFocus(null, null);
		
		if(_rootPane != null){
			this.add(_rootPane, BorderLayout.CENTER);
			this.validate();
			
			//If there is an existing exception dialog, add that to the rootpane as well
			if(_exceptionDialog != null){
				// Re-adding the dialog keeps an open exception dialog visible after the root pane
				// is swapped.
				_rootPane.addWindow(_exceptionDialog);
			}
		}
	}

	public void setExceptionDialog(NDialog exceptionDialog){
		_exceptionDialog = exceptionDialog;
	}
	
	/**
	 * Sets ClientSession
	 * @param com.obnonor.client.ClientSession clientSession
	 */
	public void setClientSession(ClientSessionImpl clientSession){
		_clientSession=clientSession;
	}


	/**
	 * Must run before start(), since it creates the session and the root pane that start() and the
	 * paint methods use.
	 */
	public void initRequiredParams(){

		String clientVersion=null;
		URL url;
        String urlString=null;
        String appContext=null;
        String keepAppStateOnNavigate=null;
        String javaVersion=null;
        String javaVendor=null;
        String browser=null;
        String os=null;
        String osVersion=null;
        String osArchitecture=null;
        String userAgent=null;
        String uiTest=null;
		boolean useSsl=false;

        clientVersion=getParameter("version");

        disableDefaultFocusManager();

        javaVendor=getProperty("java.vendor");
		javaVersion=getProperty("java.version");
		browser=getProperty("browser");
		os=getProperty("os.name");
		osVersion=getProperty("os.version");
		osArchitecture=getProperty("os.arch");
        userAgent=getParameter("useragent");
        uiTest=getParameter("uitest");

		if(_applet!=null){

            url=_applet.getDocumentBase();

            if(url.getPort()!=-1)
	            urlString=url.getProtocol()+"://"+url.getHost()+":"+url.getPort();
            else
                urlString=url.getProtocol()+"://"+url.getHost();


            if("https".equalsIgnoreCase(url.getProtocol()))
            	useSsl=true;

        }
        else{
        	urlString=getParameter("server");
        }

        keepAppStateOnNavigate=getParameter("keepAppStateOnNavigate");
        _initialPage=getParameter("initialPage");

        _qtpRecordFix = "true".equals(getParameter("qtp-record-fix"));

        System.out.println("Start page:"+_initialPage);

        if(_initialPage!=null)
          _initialPage=UrlUtils.decode(_initialPage);

        appContext=getParameter("appcontext");
        // An empty appcontext becomes "/", while a missing one stays null.
        if(appContext!=null && appContext.length()==0) appContext="/";



		// Keeps a session that was injected earlier through setClientSession.
		if(_clientSession==null)
        	_clientSession=new ClientSessionImpl();


		// With an applet, an AppletBeanLoader is used when useragent is absent or does not contain
		// the DefaultJvmDetector class name; otherwise the loader stays null and null is still
		// passed to setBeanLoader.
		BeanLoader beanLoader=null;
		if(userAgent==null && _applet!=null){
            beanLoader=new AppletBeanLoader();
		}
		else if(_applet!=null){
			if(userAgent.indexOf("com.obnonor.client.launcher.DefaultJvmDetector")==-1){
	            beanLoader=new AppletBeanLoader();
	        }
		}

        if(_applet!=null)
			_clientSession.setBeanLoader(beanLoader);


		// The panel is registered with the session before initialize(), and the root pane is
		// created after it because createRootPane needs the initialized application context.
		_clientSession.setClientPanel(this);

		_clientSession.initialize();

		String allowTimeoutDialog = getParameter("allowSessionTimeoutDialog");
		// Only the exact value "false" disables the timeout dialog; any other value keeps the
		// default.
		if("false".equals(allowTimeoutDialog)){
			_clientSession.setAllowTimeoutDialog(false);
		}

        //create NDesktopPane as root container and add it to this panel
        _rootPane = NDesktopPane.createRootPane(_clientSession.getApplicationContext());
        add(_rootPane, BorderLayout.CENTER);

	    ClientInfo clientInfo=new ClientInfo(clientVersion,
					    			 		javaVersion,
							    			javaVendor,
								    		os,
									    	browser,
                                            osVersion,
                                            osArchitecture,
                                            userAgent,
									    	Toolkit.getDefaultToolkit().getScreenSize(),
									    	Locale.getDefault(),
                                            useSsl
									    	);

		_clientSession.setClientInfo(clientInfo);


        _clientSession.setContextPath(appContext);

        SoundServiceImpl soundService = new SoundServiceImpl(_applet, _clientSession);
        _clientSession.setSoundService(soundService);

        JavascriptService javascriptService=new JavascriptService(_applet);
        _clientSession.setJavascriptService(javascriptService);

		_clientSession.getApplicationContext().getClipboard().setJavascriptService(javascriptService, clientInfo);
		_clientSession.getApplicationContext().getClipboard().setCanUseSystemClipboad();


        // A failure here is only printed, so the session is left without a net service.
        try{
        	_clientSession.setNetService(new NetServiceImpl(urlString,_clientSession, _applet, ClientPanel.this));
        }catch(Exception e) {e.printStackTrace();}

        
	}

	public void initOptionalParams(){
		//set up log levels
        String value;
		int logCount = 0;
		// Reads log-0, log-1 and so on until the first missing index, so a gap in numbering ends
		// the scan. The value is split at its last dash: "com.a.b-debug" gives log name "com.a.b"
		// and level "debug". Only "debug" has an effect.
		while(true){
			try{
				String property = "log-" + logCount++;
				value = getParameter(property);
				if(value==null)
					break;

				int splitPos = value.lastIndexOf("-");
				if(splitPos!=-1){
					String logName = value.substring(0, splitPos);
					String logLevel = value.substring(splitPos+1);
					if(logLevel.equals("debug")){
						Log log = LogFactory.getLog(logName);
						log.setDebug(true);
						log.debug("Enabled debug logging.");
					}
				}
            }catch(Exception e){
				e.printStackTrace();
            }
        }

		// set up tooltip delay
		value = getParameter("tooltip-delay");
		// A non-numeric delay makes parseInt throw, so the existing delay is kept.
		if(value!=null && value.trim().length()>0){
			try{
				_clientSession.getApplicationContext().getPopupManager().setTooltipDelay(Integer.parseInt(value));
			}
			catch(Exception e){
				//don't set
			}
		}
		
		//set up anti-alias-minimum-font-size
		
		value = getParameter("anti-alias-minimum-font-size");
		// An absent parameter makes parseInt(null) throw NumberFormatException, which is caught,
		// so the default stays in place.
		try{
			_clientSession.getApplicationContext().setFontSizeToAntiAlias(Integer.parseInt(value));
		}
		catch(Exception e){}
		
		//set up wait cursor display for MCO calls
			
		value = getParameter("display-wait-cursor-for-mco-calls");
		try{
			// new Boolean(String) is true only for "true" in any case, so a missing or other value
			// explicitly sets false.
			_clientSession.getApplicationContext().setDisplayWaitCursorForMcoCalls(new Boolean(value));
		} catch(Exception e){}
		
	}
	/**
	 * Applet interface init
	 */
	public void init(){

		initRequiredParams();
		initOptionalParams();
		


	}

	/**
	 * Sends message to status bar, if there is any :-)
	 * @param msg java.lang.String
	 */
	public void showStatus(String msg) {
		// Any NullPointerException from the applet's status call is ignored.
		try{
			if (_applet != null){
				_applet.showStatus(msg);
			}
		}
		catch(NullPointerException e){}
	}

	public String getParameter(String paramName){

		String parameter=null;

		// An applet parameter wins; the Hashtable is consulted only when the applet is absent or
		// has no value for the name.
		if(_applet!=null)
			parameter=_applet.getParameter(paramName);

		if(parameter==null && _parameters!=null)
			parameter=(String)_parameters.get(paramName);

		return(parameter);
	}

	private String getProperty(String name){
		// Under a security manager System.getProperty may throw, and the property is then treated
		// as unknown.
		try{
			return(System.getProperty(name));
		}catch(Exception e){
			return(null);
		}
	}
	
	/**
	 * destroy() sets _clientSession to null, so the following init() builds a fresh
	 * ClientSessionImpl before start() runs again.
	 */
	public void restart() {
		destroy();
		removeAll();
		init();
		invalidate();
		validate();
		repaint();
		start();
	}
	
	/**
	 * Applet interface start method
	 */
	public void start()
	{	
		// deploy NXML document root bridge
		_docRootBridge=new DocRootBridge(this, _clientSession);
		
		// The bridge is added as a top-level MCO, then registered as the content handler for the
		// nxml root, as its structure listener and as a stylesheet listener, before it is bound to
		// that root.
		_clientSession.getMcoContainer().addMco(null, _docRootBridge);
			
		Element root=_clientSession.getDocumentRegistry().findDocument("nxml").getRootElement();
		
		_clientSession.getUiContentHandler().setHandlerForElement(root, _docRootBridge);
		
		root.addStructureChangeListener(_docRootBridge);
		_clientSession.getStylesheetSet().addStylesheetListener(_docRootBridge);
		_docRootBridge.setElement(root);

		// The files are loaded, and the panel is registered for global events and focus, before
		// the start page is requested; a request failure goes to the session's exception handling
		// instead of propagating.
		_clientSession.loadDefaultTagMappingFile();
		_clientSession.loadStyleSheets();
		_clientSession.loadTagMappingFiles();
		_clientSession.loadPluginXmlFiles();
		_clientSession.loadExceptionHandlers();
		_clientSession.getApplicationContext().getGlobalEventListener().register(this);
		_clientSession.getApplicationContext().getFocusManager().register(this);
		
		try{
			_clientSession.requestStartPage(_initialPage);
		}
		catch(Exception e){
			_clientSession.handleException(ExceptionContext.REQUEST_STARTPAGE_FAILURE, e);
		}
	}


	/**
	 * Sets a message to display
	 */
	public void setDetectorMessage(String message){

		// Assumes the hosting applet is a DefaultJvmDetector.
		if(_applet!=null){
			((DefaultJvmDetector)(Object)_applet).setDisplayMessage(message);
		}
	}


	//======================================================================
	//================================= fixup for qtp
	//======================================================================
	private void disableDefaultFocusManager()
	{
	    // Works through reflection so that the class still loads on JVMs without
	    // KeyboardFocusManager. Clearing the forward and backward traversal key sets stops AWT
	    // from consuming Tab keys for focus traversal, so they reach the key handling below.
	    try{

	    	// This workaround is available only on 1.4+
	    	if (PlatformInfo.isJvmPlus("1.4")) {
				Class kbdMgrClazz = Class.forName("java.awt.KeyboardFocusManager");
				Method getCurrentKeyboardFocusManager = kbdMgrClazz.getMethod("getCurrentKeyboardFocusManager", new Class[]{});
				Object kfMgr = getCurrentKeyboardFocusManager.invoke(null, new Object[] {});
				Class[] setDefFTKParams = new Class[] { int.class, setClass==null ?(setClass = classForName("java.util.Set")):setClass};
				Class collClazz = Class.forName("java.util.Collections");
				Field emptySet_f = collClazz.getField("EMPTY_SET");
				// EMPTY_SET is static, so the object passed to get is ignored.
				Object emptySet = emptySet_f.get(collClazz);
				// KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS
				Object[] setDefFTKVals = new Object[] {new Integer(0), emptySet};
				Method setDefaultFocusTraversalKeys_m = kbdMgrClazz.getMethod("setDefaultFocusTraversalKeys", setDefFTKParams);
				setDefaultFocusTraversalKeys_m.invoke(kfMgr, setDefFTKVals);
				// KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS
				setDefFTKVals[0] = new Integer(1);
				setDefaultFocusTraversalKeys_m.invoke(kfMgr, setDefFTKVals);
	    	}
	    }catch(Exception e){
		    // fail quietly, there's nothing we can do about it anyway
	    }
	}

	/**
	 * Deliberately does nothing, so per-component traversal keys cannot be reinstated on this
	 * panel.
	 */
	public void setFocusTraversalKeys(int keyCode, Set keystrokes){}

	//======================================================================
	//================================= fixup end for qtp
	//======================================================================

	
	
	/**
	 * Applet interface stop method
	 */
	public void stop()
	{
	}

	
	/**
	 * Runnable interface run method.
	 * Moves this panel into the applet once the client has started.
	 */
	public void run(){

		// Tells the detector applet that startup is done, then replaces the applet's contents with
		// this panel.
		if(_applet!=null){
			((DefaultJvmDetector)(Object)_applet).finishedStartingClient(this);

		
			//move panel with content over here


			invalidate();

			_applet.removeAll();
			_applet.setLayout(new BorderLayout());

			// Sizing to the applet before the add gives the layout real dimensions on the first
			// validate.
			setSize(_applet.getSize());

			//call onAddChild
			StructureChangeEvent e = new StructureChangeEvent(null, "", -1);
			// The add is bracketed by beforeChildAdded and onChildAdded with a placeholder event
			// that has a null parent and index -1.
			_clientSession.getUiContentHandler().beforeChildAdded(e);
			_applet.add(this, BorderLayout.CENTER);
			_clientSession.getUiContentHandler().onChildAdded(e);

			//validate new container
			validate();
			repaint();
            
            
            // On 1.2 and later a separate thread requests focus about one second later rather than
            // immediately.
            if(PlatformInfo.isJvm12Plus()){
               new Thread(
                    new Runnable(){
                        public void run(){
	                        try{
		                        Thread.sleep(1000);
	                        } catch(InterruptedException ex){
		                        ex.printStackTrace();
	                        }

                            requestFocus();
                        }
                    }
              ).start();
            }




		}

	}
   
   
   	/**
   	 * The panel takes the real keyboard focus itself; key events are then passed on to the
   	 * delegate.
   	 */
   	public void requestFocusOn(NPanel delegate){
    	requestFocus();
    	_focusDelegate=delegate;
    }


	//
	// Triggers global shortcuts
	//
    public void keyPressed(KeyEvent e){}
    public void keyReleased(KeyEvent e){}
    public void keyTyped(KeyEvent e){}



   	/**
   	 * True only when "qtp-record-fix" is exactly "true".
   	 */
   	private boolean _qtpRecordFix;
   
   
   	/**
   	 * Every event is consumed at the end, whichever branch handles it.
   	 */
   	protected void processKeyEvent( KeyEvent e )  {

    	if(_focusDelegate!=null){

			int code=e.getKeyCode();
			int ch=e.getKeyChar();
		
			// For presses whose key char is below VK_F1 (112), the key code is replaced by the
			// char: typing 'a' gives char 97, so code becomes 97. Non-character keys report
			// CHAR_UNDEFINED (65535) and keep their code.
			if( _qtpRecordFix &&
				e.getID()==KeyEvent.KEY_PRESSED &&
				ch<KeyEvent.VK_F1){
				code=ch;
			}
		
			KeyEvent ke=new KeyEvent(
									 _focusDelegate, e.getID(),
									 e.getWhen(), e.getModifiers(),
									 code, (char)ch);
		
			_focusDelegate.processKeyEventPublic(ke);
			
			// Presses the delegate leaves unconsumed go to the popup manager.
			if(!ke.isConsumed() && e.getID()==KeyEvent.KEY_PRESSED){
				_clientSession.getApplicationContext().getPopupManager().
					keyPressed(ke);
			}
    	} else {
    		// Without a delegate, the normal listeners run first and the shortcut manager then
    		// sees each press.
    		super.processKeyEvent(e);
    		if(e.getID()==KeyEvent.KEY_PRESSED){
				_clientSession.getApplicationContext().getShortcutManager().
					keyPressed(e);
    		}
    	}

		e.consume();
   	}

   
    public void setCursor(Cursor cursor){
    	
    	// On a 1.1 Netscape JVM a null cursor is replaced with the default cursor instead of being
    	// passed on.
    	if(PlatformInfo.isJvm11NS() && cursor==null){
    		super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    	} else {
    		super.setCursor(cursor);
    	}
    }


	/**
	 * Overriden from Container because 1.1x applet must be focuable
	 * to receive keyEvents.
	 * This is called as the panel is added to a frame, or by
	 * applet, after an applet starts
	 */
	public void addNotify(){
		// The request is made before the peer is created by super.addNotify().
		requestFocus();
		super.addNotify();
	}

	//
	// non-1.0.2 focus methods
	//
	public boolean isFocusTraversable()
	{
		// Both this and isFocusable return true so the panel can own keyboard focus and receive
		// key events.
		return true;
	}

	public boolean isFocusable()
	{
		return true;
	}




	/**
	 * Finds the frame hosting this panel.
	 * @return java.awt.Frame
	 */
	public java.awt.Frame getHostFrame(){

		//if there is no parent yet, start from the applet
		Container tmpParent = this.getParent();
		// Before the panel is added anywhere, the search starts at the applet, which may itself be
		// null.
		if(this.getParent()==null){
			tmpParent = this._applet;
		}

		while(tmpParent!=null){
			if(tmpParent instanceof java.awt.Frame){
				return((java.awt.Frame)tmpParent);
		    }
			tmpParent=tmpParent.getParent();
		}

		return(null);
	}

	public void destroy(){

	    _focusDelegate=null;
	
		// Undoes the registrations made in start(); session destroy errors are only printed so the
		// references below are still cleared.
		_clientSession.getApplicationContext().getGlobalEventListener().unregister(this);
		_clientSession.getApplicationContext().getFocusManager().unregister(this);

		try{
			_clientSession.destroy();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		_clientSession=null;
		_docRootBridge = null;
		_exceptionDialog = null;
		_rootPane = null;

	}

    /**
    * paint functions
    */


	public void update(Graphics g)
	{
        // On 1.1 JVMs the name of the painting thread is recorded in the update queue.
        if(_clientSession!=null && PlatformInfo.isJvm11())
			_clientSession.getUiUpdateQueue().set11EventDispatchThreadName(Thread.currentThread().getName());
		paint(g);
	}

	public void paint(Graphics g){
		// Painting is delegated straight to the root pane, and printAll uses the same path.
		if(_rootPane!=null){
			_rootPane.paint(g);
			}
		else{
			super.paint(g);
			}
	}


	public void printAll(Graphics p1){
		this.paint(p1);
	}


	/**
	 * Turns a missing class into a NoClassDefFoundError, so the caller needs no checked-exception
	 * handling.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public Applet getApplet() {
		return _applet;
	}
}
