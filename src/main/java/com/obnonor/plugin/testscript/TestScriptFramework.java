/*
 * Gives each client session one shared test script service, stored in the session's system
 * container under a fixed key, and runs test scripts through it.
 */
package com.obnonor.plugin.testscript;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.AbstractMco;

public class TestScriptFramework extends AbstractMco
{

	private static final String MCO_ID = "TestScriptService";

	public TestScriptFramework()
    {
    }	

	public static TestScriptService getTestScriptService(ClientSession sess)
	{
		TestScriptServiceImpl tss = (TestScriptServiceImpl)sess.getSystemContainer().get(MCO_ID);
		// The first call for a session creates and stores the service, and later calls get the
		// stored instance.
		if (tss == null)
		{
			tss = new TestScriptServiceImpl(sess);
			sess.getSystemContainer().put(MCO_ID, tss);
		}
		return tss;
	}	
	
	public static void runTest(ClientSession session,TestScript testScript)
	{
		TestScriptService tss = getTestScriptService(session);
		if(tss!=null)
		{
			tss.runTest(testScript);
		}
	}	
}
