package com.obnonor.xml;

import com.obnonor.util.Utils;

/**
 * Used to specify where an xml document was registered relative to the client/server
 * model
 */
public final class DocumentLocation 
{
	public static final DocumentLocation CLIENT = new DocumentLocation("Client");
	public static final DocumentLocation SERVER = new DocumentLocation("Server");
	
	/** Matches the local process, regardless of whether it's running on the client or server. */
	public static final DocumentLocation LOCAL = 
		(Utils.isRunningOnClient() ? CLIENT : SERVER);
	
	/** Matches the remote process to the local process. 
		 The remote location of a client is server, and vice-versa */
	public static final DocumentLocation REMOTE = 
		(Utils.isRunningOnClient() ? SERVER : CLIENT );
	

	/** Location of a document shared between client and server. */
	public static final DocumentLocation CLIENT_AND_SERVER_SHARED = 
		new DocumentLocation("ClientAndServerShared");
	
	private String _location = null;
	
	//
	// PRIVATE, use predefined static values only, can't be instantiated
	//
	private DocumentLocation (String location) { _location = location; }

	public String getLocation () { return _location; }
}
