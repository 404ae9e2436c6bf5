/*
 * Defines what test scripts use: the client session, script objects for the application or an
 * element, logging, and starting a test run.
 */
package com.obnonor.plugin.testscript;

import com.obnonor.client.ClientSession;
import com.obnonor.xml.Element;

public interface TestScriptService
{
	public ClientSession getClientSession();

	public void runTest(TestScript testScript);	
	
	public Object getApplicationScriptObject();
	
	public Object getScriptObject(Element element);

	public void logInfo(String strMessage);
	
	public void logError(String strMessage);

}
