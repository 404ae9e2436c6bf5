/*
 * Launches the client as a desktop program from command-line arguments. The constructor parses
 * "-key value" pairs into the static _params table and checks that either a server and application
 * context or a classpath initial page are given. Unless headless is "true", it creates a Frame
 * with a splash screen around a ClientPanel, initializes the panel and sets the window icon. start
 * must follow: it starts the panel, sizes and shows the frame, and reports an invalid license by
 * destroying the panel. It can also register a hook that deletes the launcher file at exit.
 */
package com.obnonor.client.standalone;

import com.obnonor.client.ClientSession;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.bootstrap.ClientParams;
import com.obnonor.client.displayservice.impl.DisplayServiceImpl;
import com.obnonor.client.security.LoadClassFromServerSecurityManager;
import com.obnonor.util.Base64;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;

/**
 * Runs in a stand-alone environment (within a JVM). 
 */
public class StandaloneClient
{
	ClientPanel _clientPanel;

  /**
   * Static, so the parameters from the first construction are shared with every later instance in
   * the JVM.
   */
  private static Hashtable _params = new Hashtable();
	
	private static final String RES_APPLICATION_IS_OFFLINE = "applicationIsOffline";
	private static final String ERR_CANT_LAUNCH_APP = "cantLaunchApp";
	private static final String ERR_CANT_MISSING_PARAM = "cantLaunchDueToMissingParam";
	private static final String MSG_CANT_MISSING_PARAM = "msgCantLaunchDueToMissingParam";
	private static final String MSG_OBNONOR_USAGE = "msgObnonorSampleUsage";
	private static final String MSG_PARAMS_START_WITH_DASH = "paramsStartWithDash";
	
	/**
	 * Codes returned by start.
	 */
	public static final int STARTUP_OK = 0;
	public static final int STARTUP_ALREADY_STARTED = 1;
	public static final int STARTUP_INVALID_LICENSE = 2;
	
	private boolean _isStarted = false;
	private Frame _frame = null;

	public static void main(String[] args)
	{
		new StandaloneClient(args).start();
	}
	
	public StandaloneClient(String[] args)
	{
		initParameters(args);
		if (!validateParameters(args))
		{
			throw new IllegalArgumentException("Invalid parameters");
		}
		if(!"true".equals(_params.get(ClientParams.HEADLESS)))
		{
			_frame = new Frame();
			showSplashScreen(_frame, _params);	
			_frame.setLayout(new BorderLayout());
		}
		String title = (String)_params.get("window-title");

		if(_frame != null)
		{
			if(title != null)
			{
				_frame.setTitle(title);
			}
		}

		// The panel is created after the frame and splash so it can be added to the frame; init
		// runs only after that.
		_clientPanel = ClientPanel.instance(null, _params);
		if(_frame != null)
		{
			_frame.add(_clientPanel, BorderLayout.CENTER);
		}		
		_clientPanel.init();
		if(_frame != null)
		{
			_clientPanel.invalidate();
			_frame.validate();
		}
		
		String windowIconPath = (String)_params.get("window-icon-path");
		
		//Retrieve icon for the window
		if(_frame != null && windowIconPath != null && windowIconPath.length()>0)
		{
			setWindowIcon(windowIconPath);
		}
	}
	
	/**
	 * 
	 * Sets the window icon.
	 * @param windowIconPath the window icon path
	 */
	private void setWindowIcon(String windowIconPath) 
	{
	
		// The icon URL is built and loaded while LoadClassFromServerSecurityManager is installed.
		// The finally block puts back the previous manager only when one existed; with none
		// before, this one stays installed.
		SecurityManager originalSecMgr = System.getSecurityManager();
		LoadClassFromServerSecurityManager ld = new LoadClassFromServerSecurityManager();
		
		try 
		{
			System.setSecurityManager(ld);
			
			URL imageUrl = _clientPanel.getClientSession().getNetService().createFullyQualifiedUrl(windowIconPath);
			
			_frame.setIconImage(Toolkit.getDefaultToolkit().getImage(imageUrl));
		} 
		catch (Exception ioE) 
		{
			ioE.printStackTrace();
		}
		finally
		{
			if(originalSecMgr != null)
			{
				System.setSecurityManager(originalSecMgr);
			}
		}
	}

	public int start()
	{
		if (_isStarted){ return STARTUP_ALREADY_STARTED; }
		
		_clientPanel.start();
		if(_frame != null)
		{		
			// Defaults apply when a parameter is missing or not a number. Each of the four is
			// parsed on its own, so width "800" with height "tall" gives an 800×400 frame.
			int width = 600;
			int height = 400;
			int x = 50;
			int y = 50;
			try { width = Integer.parseInt(_clientPanel.getParameter("width")); } catch(Exception e1) { }
			try { height = Integer.parseInt(_clientPanel.getParameter("height")); } catch(Exception e1) { }
			try { x = Integer.parseInt(_clientPanel.getParameter("x")); } catch(Exception e1) { }
			try { y = Integer.parseInt(_clientPanel.getParameter("y")); } catch(Exception e1) { }
			_frame.setSize(width, height);
			_frame.setLocation(x, y);
			if("true".equals(_clientPanel.getParameter(XmlTokens.MAXIMIZED)))
			{
				// Runs after setSize and setLocation, so maximizing overrides them.
				maximizeFrame(_frame);
			}		
			_frame.show();
			_frame.addWindowListener(new WindowAdapter()
			{
				// Closing the window destroys the panel and ends the JVM, which also runs any
				// shutdown hook registered below.
				public void windowClosing(WindowEvent e)
				{
					((Frame)e.getSource()).dispose();
					_clientPanel.destroy();
					System.exit(0);
				}
			});
		}

  //check for invalid license 
  //if the initialize call had an error a flag is set in the DisplayServiceImpl
		DisplayServiceImpl displayService = (DisplayServiceImpl)getClientSession().getDisplayService();
		// Checked only after the frame is shown; destroy here tears down just the panel before
		// STARTUP_INVALID_LICENSE is returned.
		if (displayService.hadInvalidLicense())
		{
			destroy();
			return STARTUP_INVALID_LICENSE;
		}

		final String launchFile = _clientPanel.getParameter(ClientParams.LAUNCHER_FILE_PATH);
		final String keepLauncherFile = _clientPanel.getParameter(ClientParams.KEEP_LAUNCHER_CONFIG_FILE);
		if(launchFile != null && launchFile.length() > 0)
		{
			// The launcher file is deleted at exit only when the keep flag is given and is not
			// "true" in any letter case; with the flag absent the file is kept. Example: "no"
			// deletes it, "TRUE" keeps it.
			if(keepLauncherFile != null && !new Boolean(keepLauncherFile).booleanValue())
			{
				Runtime.getRuntime().addShutdownHook(new Thread()
					{
						public void run()
						{
							cleanLaucherConfig();
						}
					});			
			}
		}
		
		return STARTUP_OK;
	}

	public ClientSession getClientSession()
	{
		return _clientPanel.getClientSession();
	}
	
	public void destroy()
	{
		_clientPanel.destroy();
	}

	ClientPanel getClientPanel() 
	{
		return _clientPanel;
	}

	final void cleanLaucherConfig()
	{
		// A launcher path is present here, because the hook is registered only when it is
		// non-empty.
		String launchFile = _clientPanel.getParameter(ClientParams.LAUNCHER_FILE_PATH);
		File fl = new File(launchFile);
		if(fl.exists())	
		{
			fl.delete();
		}
	}	
	
	/**
	 * Writes lData into the file fName in directory lPath, replacing any previous contents; I/O
	 * errors are printed, not thrown.
	 */
	private void writeFile(String lPath, String fName, byte[] lData)
	{
		FileOutputStream os = null;
		try 
		{
			File fl = new File(lPath, fName);
			os = new FileOutputStream(fl);
			if (fl.exists() != true)
			{
				fl.createNewFile();
			}
			os.write(lData);
			os.flush();
			os.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(os != null)
				{
					os.close();
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		
	}
	
	private static void maximizeFrame(Frame frame)
	{
		// setExtendedState and MAXIMIZED_BOTH are reached by reflection, so this class has no
		// direct reference to them. On other JVMs the frame is stretched to the full screen size
		// from the origin.
		if(PlatformInfo.isJvm14() || PlatformInfo.isJvm15Plus())
		{
			try
			{
				Method m = frame.getClass().getMethod("setExtendedState",new Class[]{ int.class} );
				Field f = frame.getClass().getField("MAXIMIZED_BOTH");
				m.invoke(frame, new Object[]{f.get(frame)});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setLocation(0, 0);
			frame.setSize(screenSize);
		}
	}
	
	private static void showSplashScreen(Frame frame, Hashtable params)
	{
		String splashUrl = (String)params.get("splash");
		
		// Default splash time in milliseconds, kept when splashTime is absent, unparseable or not
		// positive: "2s" gives 2000, while "-3s" keeps 500.
		long splashTime = 500;
		
		try
		{
			String splashTimeStr = (String)params.get("splashTime");
			if(splashTimeStr != null)
			{
				Long t = Configuration.parseInterval(splashTimeStr);
				if(t != null && t.longValue() > 0)
				{
					splashTime = t.longValue();
				}
			}
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		if(splashUrl != null)
		{
			if(splashUrl.startsWith("classpath://"))
			{
				splashUrl = splashUrl.substring(("classpath://").length()-1);
			}
			new Splash(frame, splashUrl, splashTime);
		}
	}
	
	private static boolean validateParameters(String[] args) 
	{
		// Without both server and appcontext, a non-classpath initialPage aborts unless
		// offlineMode is clientOnly, and a missing initialPage always aborts.
		if(_params.get("server") == null || _params.get("appcontext") == null)
		{
			String offlineMode = (String)_params.get("offlineMode");
			if(offlineMode != null && "clientOnly".equalsIgnoreCase(offlineMode))
			{
				System.out.println(ResourceDictionary.getMessage(RES_APPLICATION_IS_OFFLINE, classForName("com.obnonor.client.standalone.StandaloneClient")));
			}
			else
			{
				String app = (String)_params.get("initialPage");
				if(app != null && !app.toLowerCase().startsWith("classpath://"))
				{
					System.out.println(ResourceDictionary.getMessage(ERR_CANT_LAUNCH_APP, classForName("com.obnonor.client.standalone.StandaloneClient")));
					printUsage();
					throw new RuntimeException("Parameter values are incorrect.");				
				}
			}

			if(_params.get("initialPage") == null)
			{
				System.out.println(ResourceDictionary.getMessage(ERR_CANT_MISSING_PARAM, classForName("com.obnonor.client.standalone.StandaloneClient")));
				printUsage();
				throw new RuntimeException(ResourceDictionary.getMessage(MSG_CANT_MISSING_PARAM, classForName("com.obnonor.client.standalone.StandaloneClient")));	
			}
		}
		return true;
	}

	private static void initParameters(String[] args) 
	{
		// Arguments are read only while the table is empty, so later instances ignore their own
		// args.
		if(_params.isEmpty())
		{
			// Expects an even count of arguments, each a "-key" followed by its value; the dash is
			// dropped, so "-width 800" stores width → "800".
			for(int i=0; i<args.length; i+=2)
			{
				if(!args[i].startsWith("-"))
				{
					System.out.println("\r\nCan't launch the program due to invalid parameter strings: " + args[i] + "\r\n");
					printUsage();
					throw new RuntimeException(ResourceDictionary.getMessage(MSG_PARAMS_START_WITH_DASH, classForName("com.obnonor.client.standalone.StandaloneClient")));
				}
				final String key = args[i].substring(1);
				String value = args[i+1];
				if(key.equals("cookie"))
				{
					value = decodeCookie(value);
				}
				_params.put(key, value);
			}
		}
	}
	
	private static String decodeCookie(String cookie)
	{
	  if (cookie.indexOf("OBNONOR_ENCODE=") != -1)
	  {
  	  // Drops the 15-character "OBNONOR_ENCODE=" prefix, assuming it leads the string.
  	  cookie = cookie.substring(15);
  	  try
      {
        // The rest is Base64 decoded from its UTF-8 bytes, turned into text with the platform
        // default charset, then URL-decoded; a cookie without the marker is returned unchanged.
        byte[] decodedUrl = Base64.decode(cookie.getBytes("UTF-8"));
        cookie = new String(decodedUrl);
        cookie = UrlUtils.decode(cookie);
      }
      catch(UnsupportedEncodingException e)
      {
      	e.printStackTrace();
      }
	  }
	 	return cookie;
	}
	
	private static void printUsage()
	{
		System.out.println(ResourceDictionary.getMessage(MSG_OBNONOR_USAGE, classForName("com.obnonor.client.standalone.StandaloneClient")));
		System.out.println("\tjava -classpath ObnonorInstallClient.jar com.obnonor.client.standalone.StandaloneClient -server http://server:port -initialPage java-index.xal -appcontext /MyApp\r\n");
		System.out.println("\r\n\tor\r\n\r\n\tjava -classpath YourApp.jar;ObnonorImages.jar;ObnonorInstallClient.jar com.obnonor.client.standalone.StandaloneClient -initialPage classpath://java-index.xal -offlineMode clientOnly\r\n\r\n");
	}
	
	static Class classForName(String name)
	{
		// Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error,
		// so static callers need no throws clause.
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
