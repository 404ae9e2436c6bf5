package com.obnonor.server.session.config;

import com.obnonor.server.pushconnection.FlushPolicy;
import com.obnonor.server.services.Service;
import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.session.ClientInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * This service defines how client sessions get initialized.
 */
public interface SessionConfigurationService extends Service {

	/**
	 * Creates the initial configuration for a session according to an implementation's session configuration rules.
	 */
	InitialSessionConfig createConfigForSession(ServerSession session, HttpServletRequest request);

	/**
	 * Returns the appropriate FlushPolicy (if any) for the given client and http request.
	 */
	FlushPolicy getMatchingFlushPolicy(ClientInfo clientInfo, HttpServletRequest request);

}
