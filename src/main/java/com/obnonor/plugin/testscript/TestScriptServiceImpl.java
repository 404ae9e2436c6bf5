/*
 * Serves test scripts for one client session. runTest hands the script this service and starts it
 * on its own thread, where the script's run method drives its steps and logs through the log named
 * TestScriptService. Script objects are made by passing an applet or an element's peer to
 * ScriptObjectManager.createScriptObject, which is found by reflection, and any failure on that
 * path yields null.
 */
package com.obnonor.plugin.testscript;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Element;

import java.applet.Applet;
import java.lang.reflect.Method;

public class TestScriptServiceImpl implements TestScriptService
{
	private ClientSessionImpl _clientSession = null;

	private Log _testScriptLog = null;

	public TestScriptServiceImpl(ClientSession clientSession)
	{
		_clientSession = (ClientSessionImpl)clientSession;
		_testScriptLog = LogFactory.getLog("TestScriptService");
		// Debug level keeps the info and error messages written by this service.
		_testScriptLog.setDebug(true);		
	}

	public ClientSession getClientSession()
	{
		return _clientSession;
	}
	
	public void runTest(TestScript testScript)
	{
		testScript.setTestScriptService(this);
		// Each call starts a new thread, so runTest returns before the test finishes, and the
		// result is read later from the script's testPassed.
		Thread testScriptThread = new Thread(testScript);
		testScriptThread.setName("TestScript Thread");		
		testScriptThread.start();
	}	
	
	public Object getApplicationScriptObject()
	{
		Object scriptObject = null;
		Applet applet = _clientSession.getClientPanel().getApplet();
		if (applet != null)
		{
			scriptObject = getScriptObject(applet);
		}			
		return scriptObject;
	}	
	
	public Object getScriptObject(Element elem)
	{
		Object scriptObject = null;
		// Yields null when no tag handler or no peer is known for the element.
		AbstractTagImpl handler = ((PluginDocumentHandler)_clientSession.getUiContentHandler()).getHandlerForElement(elem);
		if(handler!=null)
		{
			Object peer = handler.getPeer();
			if(peer!=null)
			{		
				scriptObject = getScriptObject(peer);
			}
		}
		return scriptObject;		
	}
	
	public void logInfo(String strMessage)
	{
		_testScriptLog.info(strMessage);
	}
	
	public void logError(String strMessage)
	{
		_testScriptLog.error(strMessage);
	}

	private Object getScriptObject(Object actualObj)
	{
		Object objReturn = null;
		try
		{
			// Look up ScriptObjectManager.createScriptObject by reflection
			Class scriptObjectManager = Class.forName("com.obnonor.client.scriptobject.ScriptObjectManager");
			if(scriptObjectManager!=null)
			{
				// The Class for java.lang.Object is loaded once and kept in objectClass for later
				// lookups.
				Method m = scriptObjectManager.getMethod("createScriptObject", (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass);
				if(m!=null)
				{
					objReturn = m.invoke(null, actualObj);
				}
			}
		}
		catch(Exception ex)
		{
			// Ignore error
		}
		return objReturn;
	}
	
	/** Fields for getScriptObject */
	static Class objectClass;

	/**
	 * Turns a missing class into an error rather than a checked exception.
	 */
	private static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
