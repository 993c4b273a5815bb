/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

/**
 * Fails a task that ran out of time.
 */
public class TaskTimeoutException extends TaskExecuteException {

	public TaskTimeoutException(String message) {
		super(message);
	}
}
