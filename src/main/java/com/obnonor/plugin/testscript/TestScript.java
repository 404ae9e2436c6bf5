package com.obnonor.plugin.testscript;

public abstract class TestScript implements Runnable
{
	private boolean _testPassed = false;

	private TestScriptService _testScriptService = null;
	
	/**
	 * Set by TestScriptServiceImpl.runTest just before the script's thread starts.
	 */
	protected void setTestScriptService(TestScriptService ts)
	{
		_testScriptService = ts;
	}
	
	public void init()
	{
	}
	
	public TestScriptService getTestScriptService()
	{
		return _testScriptService;
	}	
	
	/**
	 * False until run has completed runTest with a true result.
	 */
	public boolean testPassed()
	{
		return _testPassed;
	}

	/**
	 * Order is fixed: init, START log, runTest, then PASSED or FAILED, then END. The flag is set
	 * before passTest or failTest, so those overrides already see the result.
	 */
	public void run()
	{	
		init();
		startTest();
		boolean bReturn = runTest();
		if(bReturn == true)
		{
			_testPassed = true;
			passTest();
		}
		else
		{
			_testPassed = false;
			failTest();
		}		
		endTest();
	}
	
	public void startTest()
	{
		String strClassName = this.getClass().getName();
		logInfo(strClassName+" - START");
	}		

	public void endTest()
	{
		String strClassName = this.getClass().getName();
		logInfo(strClassName+" - END");
	}	
	
	/** 
	 *  RunTest should return a boolean if test 
	 *  passed or failed.  This is used to determine
	 *  is the the appropriate passTest or
	 *  failTest should be called.   
	 *  
	 * @return boolean
	 */
	public abstract boolean runTest();	

	
	public void passTest()
	{
		String strClassName = this.getClass().getName();
		logInfo(strClassName+" - PASSED");		
	}	
	
	public void failTest()
	{
		String strClassName = this.getClass().getName();
		logError(strClassName+" - FAILED");		
	}	
	
	/**
	 * Needs the service set first; calling logInfo or logError before setTestScriptService throws
	 * NullPointerException.
	 */
	public void logInfo(String strMessage)
	{
		_testScriptService.logInfo(strMessage);
	}
	
	public void logError(String strMessage)
	{
		_testScriptService.logError(strMessage);		
	}

	
	/**
	 * Checkpoint to verify if an object is null
	 * 
	 * @param intro Intro message used during logging
	 * @param value Object to determine if it is null
	 * @return boolean True is object is null, boolean False is object is not null.
	 */
	public boolean checkPointNull(String intro, Object value)
	{
		// Both outcomes are logged at info level, so a failed null check never reaches the error
		// log.
		boolean bReturn = false;
		if(value == null)
		{
			bReturn = true;
			logInfo("CheckPoint NULL : PASSED : " + intro + " Value was NULL");
		}
		else
		{
			bReturn = false;
			logInfo("CheckPoint NULL : FAILED :  " + intro + " Value was NULL");
		}
		return bReturn;
	}

	
	
	/** 
	 * Checkpoint to compare to strings
	 * 
	 * @param 	intro 		Used to print custom message.
	 * @param 	actual 		Actual string to be compared
	 * @param 	expected	Expected string to be compared
	 * @return 	boolean		True if strings match, False if strings do NOT match or either is null.
	 */
	public boolean checkPointString(String intro, String actual, String expected)
	{
		// If either string is null, returns false and logs nothing.
		boolean bReturn = false;
		if(actual!=null && expected!=null)
		{
			if(actual.equals(expected))
			{
				bReturn = true;
				logInfo("CheckPoint String : " + intro + " : PASSED ");
			}
			else
			{
				bReturn = false;
				logError("CheckPoint String : " + intro + " : FAILED.  " +
						 "Expected : " + expected +
						 " Actual : " + actual);
			}			
		}
		return bReturn;
	}
}
