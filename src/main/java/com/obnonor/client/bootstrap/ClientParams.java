package com.obnonor.client.bootstrap;

/**
 * Names of start parameters read by the stand-alone client.
 */
public final class ClientParams {

	/** "true" runs the client without a frame. */
	public static final String HEADLESS = "headless";

	/** The launcher configuration file the client was started from. */
	public static final String LAUNCHER_FILE_PATH = "launcherFilePath";

	/** "false" deletes the launcher configuration file when the client exits. */
	public static final String KEEP_LAUNCHER_CONFIG_FILE = "keepLauncherConfigFile";

	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private ClientParams() {
	}
}
