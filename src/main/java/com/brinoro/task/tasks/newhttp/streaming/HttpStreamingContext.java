/*
 * Holds per-run streaming state, an HttpStreamData plus a log adapter, as a runtime attribute so
 * that separate tasks in one run can share it. createHttpStreamingContext installs a new context,
 * and getHttpStreamingContext fails if none is present. removeHttpStreamingContext detaches the
 * context, disposes its stream data and sets the runtime variables that signal the end of the
 * stream. ContextLogger forwards the streaming library's debug, info and error calls to the task
 * log at levels 10000, 20000 and 40000.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.logic.HttpStreamData;
import com.brinoro.http.streaming.logic.HttpStreamingLog;
import com.brinoro.task.api.Cleanable;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskLog;
import com.brinoro.task.api.TaskRuntime;

import java.text.MessageFormat;

public class HttpStreamingContext implements Cleanable {
	
	public static final String HTTP_STREAMING_CONTEXT_ATTRIBUTE_KEY = "httpStreamingContextAttributeKey";
	
	private final HttpStreamingLog streamingLog;
	
	private HttpStreamData httpStreamData;
	
	
	/**
	 * Replaces any context already stored under the key; the earlier context is not cleaned up
	 * here.
	 */
	public static HttpStreamingContext createHttpStreamingContext(TaskRuntime runtime) throws TaskExecuteException {
		HttpStreamingContext streamingContext = (HttpStreamingContext) runtime.getAttribute(HTTP_STREAMING_CONTEXT_ATTRIBUTE_KEY);
		// TODO assert not contained or cleanup first
		streamingContext = new HttpStreamingContext(runtime);
		runtime.setAttribute(HTTP_STREAMING_CONTEXT_ATTRIBUTE_KEY, streamingContext);
		return streamingContext;
	}

	
	/**
	 * Throws TaskExecuteException when no context has been stored in this runtime by
	 * createHttpStreamingContext.
	 */
	public static HttpStreamingContext getHttpStreamingContext(TaskRuntime runtime) throws TaskExecuteException {
		HttpStreamingContext streamingContext = (HttpStreamingContext) runtime.getAttribute(HTTP_STREAMING_CONTEXT_ATTRIBUTE_KEY);
		if (streamingContext == null) {
			throw new TaskExecuteException("no streaming context");
		}
		return streamingContext;
	}

	
	/**
	 * Also runs when no context is stored: cleanup is skipped, but the endOfStream and
	 * remaining-iterations variables are still set.
	 */
	public static void removeHttpStreamingContext(TaskRuntime runtime) {
		HttpStreamingContext streamingContext = (HttpStreamingContext) runtime.removeAttribute(HTTP_STREAMING_CONTEXT_ATTRIBUTE_KEY);
		if (streamingContext != null) {
			try {
				// Swallowing the exception lets the log line and the variable updates below still
				// happen.
				streamingContext.cleanUp(runtime);		// cleanup failures are ignored
			} catch (RuntimeException e) {}
			runtime.log(20000, "streaming context removed");
		}
		
		// Zeroing the variable named by this attribute leaves no remaining iterations. Nothing is
		// set when the attribute is absent.
		String remainingIterationsVariableName = (String) runtime.getAttribute("remainingSegmentIterationsVariableName");
		if(remainingIterationsVariableName != null) {
			runtime.log(20000, "removeHttpStreamingContext: " + "setting variable {0}=0", remainingIterationsVariableName);
			runtime.setVariable(remainingIterationsVariableName, "0");
		}

		runtime.setVariable("endOfStream", "1");
		runtime.log(20000, "removeHttpStreamingContext: " + "setting variable " + "endOfStream" + "=1");
	}
	
	
	/**
	 * Receives the runtime as a TaskLog. The package banner is logged only at debug level.
	 */
	private HttpStreamingContext(TaskLog taskLog) {
		if (taskLog.getLogLevel() <= 10000) {
			logPackageNameAndVersion(taskLog);
		}
		this.streamingLog = new ContextLogger(taskLog);
	}
	
	
	public HttpStreamingLog getStreamingLog() {
		return streamingLog;
	}


	public HttpStreamData getHttpStreamData() {
		return this.httpStreamData;
	}


	public void setHttpStreamData(HttpStreamData httpStreamData) {
		this.httpStreamData = httpStreamData;
	}


	@Override
	public void cleanUp(TaskLog log) {
		// Calls dispose on whatever stream data was last set through setHttpStreamData.
		this.httpStreamData.dispose();
	}


	void logPackageNameAndVersion(TaskLog taskLog) {
		Package classPackage = this.getClass().getPackage();
		if (classPackage != null && classPackage.getImplementationTitle() != null) {
        	taskLog.log(10000,
        				"HTTP Streaming Extensions Tasks:\n{0} {1}\n{2}",
        				new Object[]{classPackage.getImplementationTitle(),
        				classPackage.getImplementationVersion(),
        				"Copyright(C) " + classPackage.getImplementationVendor()});
        }
	}

	
	/**
	 * Adapts the streaming library's log interface to the task log. Lower numbers are more
	 * verbose, so each method writes only when the task log level is at or below that method's
	 * level.
	 */
	private static class ContextLogger implements HttpStreamingLog {

		private final TaskLog taskLog;


		ContextLogger(TaskLog taskLog) {
			this.taskLog = taskLog;
		}


		@Override
		public boolean isDebug() {
			// Debug output is enabled when the task log level is 10000 or below.
			return taskLog.getLogLevel() <= 10000;
		}


		@Override
		public void debug(String msg, Object... params) {
			if (taskLog.getLogLevel() <= 10000) {
				taskLog.log(10000, format(msg, params));
			}
		}


		@Override
		public void info(String msg, Object... params) {
			if (taskLog.getLogLevel() <= 20000) {
				taskLog.log(20000, format(msg, params));
			}
		}


		@Override
		public void error(String msg, Throwable th) {
			if (taskLog.getLogLevel() <= 40000) {
				taskLog.log(40000, msg, th);
			}
		}
		
		
		/**
		 * Returns the message unchanged when there are no params, when it contains no placeholder
		 * for indexes 0 to 3, or when formatting throws. For example, "got {0}" with the param 5
		 * gives "got 5".
		 */
		private String format(String msg, Object...params) {
			if (params == null || params.length == 0) {
				return msg;
			}
			try {
				// This check looks only for placeholders starting with 0 to 3. A message whose
				// only placeholder is {4} is returned unformatted, while {10} passes because it
				// contains "{1".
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
	
	
}
