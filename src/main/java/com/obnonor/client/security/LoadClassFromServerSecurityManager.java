package com.obnonor.client.security;

import java.net.SocketPermission;

/**
 * Only the resolve check is enforced; a connect to any host with a real port passes without a
 * permission check.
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
		
	}
}
