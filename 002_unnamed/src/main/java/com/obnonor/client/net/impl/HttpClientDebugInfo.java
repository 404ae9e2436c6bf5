/*
 * logDebug forwards to logDebugInfo with no log name and level debugLevel, which stays 0;
 * logDebugInfo's body is empty.
 */
package com.obnonor.client.net.impl;

public class HttpClientDebugInfo {

	private static int debugLevel = 0;
	
	static public void logDebugInfo(String logName, String info, Class source, String[] params, int level) {
	}
	
	static public void logDebug(String info, Class source, String[] params) {
		logDebugInfo(null, info, source, params, debugLevel);
	}

	
}
