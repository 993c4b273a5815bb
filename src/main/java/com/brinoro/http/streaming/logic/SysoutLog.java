/*
 * Writes all log output to System.out as a plain HttpStreamingLog sink; debug and info messages go
 * through format, which fills MessageFormat placeholders, and error prints the message followed by
 * any stack trace.
 */
package com.brinoro.http.streaming.logic;

import java.text.MessageFormat;

/**
 * Default implementation of interface HttpStreamingLog writing to
 * System.out.
 */
public class SysoutLog implements HttpStreamingLog {

	/**
	 * Always true, so callers that guard on it always build and print their debug messages.
	 */
	public boolean isDebug() {
		return true;
	}
	
	
	public void debug(String msg, Object... params) {
		System.out.println(format(msg, params));
	}


	public void info(String msg, Object... params) {
		System.out.println(format(msg, params));		
	}


	public void error(String msg, Throwable th) {
		System.out.println(msg);
		if (th != null) {
			th.printStackTrace();
		}
	}
	
	
	private String format(String msg, Object... params) {
		// Without params there is nothing to substitute, so the text goes out as is.
		if ((msg == null) || (params == null) || (params.length == 0)) return msg;
		try {
			// Only messages with a placeholder starting {0 to {3 are formatted; any other text, or
			// a pattern MessageFormat rejects, is printed unchanged.
			if (msg.contains("{0") || msg.contains("{1") || msg.contains("{2") || msg.contains("{3")) {
				return MessageFormat.format(msg, params);
			} else {
				return msg;
			}
		} catch (Exception ex) {
			return msg;
		}
	}
	
	
}
