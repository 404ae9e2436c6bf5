/*
 * Gives named access to the four log channels of the desktop client, each fetched from LogFactory
 * by a fixed name on every call.
 */
package com.obnonor.client.desktop;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

public class Logs {

	public static Log getClassloaderLog(){
		return LogFactory.getLog("classloader");
	}
	public static Log getInstallLog(){
		return LogFactory.getLog("install");
	}
	public static Log getDefaultLog(){
		return LogFactory.getLog("default");
	}
	public static Log getCookieLog(){
		return LogFactory.getLog("cookie");
	}

}
