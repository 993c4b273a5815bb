/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

/**
 * A runtime attribute that the host cleans up when the user's run ends.
 */
public interface Cleanable {

	void cleanUp(TaskLog log);
}
