/*
 * Logging contract: debug and info take a format plus arguments, and error takes a message plus a
 * throwable.
 */
package com.brinoro.http.streaming.logic;

public interface HttpStreamingLog {
	boolean isDebug();
	void debug(String format, Object... arguments);
	void info(String format, Object... arguments);
	void error(String msg, Throwable throwable);
}
