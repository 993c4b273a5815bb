/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

/**
 * Fails the task that throws it.
 */
public class TaskExecuteException extends Exception {

	public TaskExecuteException(String message) {
		super(message);
	}

	public TaskExecuteException(String message, Throwable cause) {
		super(message, cause);
	}

	public TaskExecuteException(Throwable cause) {
		super(cause);
	}
}
