/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

/**
 * The host's log. Levels: 10000 debug, 20000 info, 40000 error; a message is written when its
 * level is at or above getLogLevel(). Params are MessageFormat arguments.
 */
public interface TaskLog {

	int getLogLevel();

	void log(int level, String message, Object... params);

	void log(int level, String message, Throwable throwable);
}
