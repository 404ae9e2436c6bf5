/*
 * Server log event whose output format and date format come from configuration, with a time-only
 * date by default. The static block loads both once, and reloadConfig() replaces them when Logger
 * reloads its configuration.
 */
package com.obnonor.common.log;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.LogEvent;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;

public class ServerLogEvent extends LogEvent {

	public static void reloadConfig() {
		s_messageFormat = new MessageFormat(
			Configuration.getString("/server/log-configuration/output-format/format",
			"[{0}-{1}: {3}]") + "\n");

		s_dateFormat = new SimpleDateFormat(Configuration.getString(
			"/server/log-configuration/output-format/date-format",
			"HH:mm:ss"));
	}

	public ServerLogEvent(String sourceLog, short type, String msg, Throwable t, Object o) {
		super(sourceLog, type, msg, t, o);
	}

	static {
		reloadConfig();
	}
}
