/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

/**
 * What a task sees of the host while it runs: the log, attributes of this runtime, attributes
 * shared by the runtimes of one load test, and the user's variables.
 */
public interface TaskRuntime extends TaskLog {

	void log(String message);

	Object getAttribute(String key);

	void setAttribute(String key, Object value);

	Object removeAttribute(String key);

	Object getRuntimeAttribute(String key);

	void setRuntimeAttribute(String key, Object value);

	String getVariable(String name);

	void setVariable(String name, String value);
}
