/* Stand-in for the load-test host's runtime (the host is not available here). */
package com.brinoro.task.runtime;

import com.brinoro.task.api.Cleanable;
import com.brinoro.task.api.TaskRuntime;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The runtime of one user's run: log to standard output, attributes, variables and a thread pool
 * for downloads that run at once. end() cleans up the Cleanable attributes, as the host does when
 * the run ends.
 */
public class SystemTaskRuntime implements TaskRuntime {

	private final int logLevel;
	private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, Object> runtimeAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, String> variables = Collections.synchronizedMap(new HashMap<String, String>());
	private final ExecutorService threadPool = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "download");
		thread.setDaemon(true);
		return thread;
	});

	public SystemTaskRuntime(int logLevel) {
		this.logLevel = logLevel;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/** Ends the run: every Cleanable attribute is cleaned up and the thread pool stops. */
	public void end() {
		List<Object> values;
		synchronized (attributes) {
			values = new ArrayList<Object>(attributes.values());
		}
		for (Object value : values) {
			if (value instanceof Cleanable) {
				((Cleanable) value).cleanUp(this);
			}
		}
		threadPool.shutdownNow();
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	@Override
	public void log(String message) {
		log(20000, message);
	}

	@Override
	public void log(int level, String message, Object... params) {
		if (level >= logLevel) {
			System.out.println(levelName(level) + (params.length == 0 ? message : MessageFormat.format(message, params)));
		}
	}

	@Override
	public void log(int level, String message, Throwable throwable) {
		if (level >= logLevel) {
			System.out.println(levelName(level) + message + (throwable == null ? "" : ": " + throwable));
		}
	}

	private static String levelName(int level) {
		return level >= 40000 ? "ERROR " : level >= 20000 ? "INFO  " : "DEBUG ";
	}

	@Override
	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	@Override
	public Object removeAttribute(String key) {
		return attributes.remove(key);
	}

	@Override
	public Object getRuntimeAttribute(String key) {
		return runtimeAttributes.get(key);
	}

	@Override
	public void setRuntimeAttribute(String key, Object value) {
		runtimeAttributes.put(key, value);
	}

	@Override
	public String getVariable(String name) {
		return variables.get(name);
	}

	@Override
	public void setVariable(String name, String value) {
		variables.put(name, value);
	}
}
