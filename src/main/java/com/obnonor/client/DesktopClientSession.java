/*
 * Extends the client session contract with an application directory and an exit call.
 */
package com.obnonor.client;

import java.io.File;

public interface DesktopClientSession extends ClientSession {
	public File getApplicationDirectory();

	public void exit();
}
