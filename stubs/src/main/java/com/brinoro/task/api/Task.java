/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

/**
 * A task that the host creates, configures from its BeanInfo and executes.
 */
public interface Task {

	void execute(TaskRuntime runtime, TaskResultHandler resultHandler) throws TaskExecuteException;
}
