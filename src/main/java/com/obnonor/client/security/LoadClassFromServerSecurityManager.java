package com.obnonor.client.security;

import java.net.SocketPermission;

/**
 * A host lookup needs the resolve permission and a connect to a real port needs the connect
 * permission for that host and port.
 */
public class LoadClassFromServerSecurityManager extends SecurityManager
{
	/**
	 * Port -1 means a host lookup only, so it maps to the "resolve" action.
	 */
	public void checkConnect(String hostName, int port)
	{
		if(hostName == null)
		{
			throw new NullPointerException("host can't be null");
		}

		// IPv6 literals must be bracketed for SocketPermission
		if (!hostName.startsWith("[") && hostName.indexOf(':') != -1)
		{
			hostName = "[" + hostName + "]";
		}		
				
		if(port == -1)
		{
			checkPermission(new SocketPermission(hostName, "resolve"));
		}
		else
		{
			checkPermission(new SocketPermission(hostName + ":" + port, "connect"));
		}
		
	}
}
