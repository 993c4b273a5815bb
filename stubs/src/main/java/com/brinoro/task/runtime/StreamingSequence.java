/* Stand-in for the load-test host: it plays the host's part for one user's streaming sequence. */
package com.brinoro.task.runtime;

import com.brinoro.task.api.Task;
import com.brinoro.task.api.TaskBeanInfo;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.tasks.newhttp.streaming.AbstractHttpStreamingTaskBeanInfo;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingDashInitTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingDashSetQualityTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingHdsInitTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingHdsSetQualityTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingHlsInitTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingHlsSetQualityTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingHssInitTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingHssSetQualityTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingMediaSegmentTask;
import com.brinoro.task.tasks.newhttp.streaming.HttpStreamingReportTask;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the tasks of one user's sequence as the host does:
 * [HttpStreamingReportTask] (when csvFilePath is given), the format's Init and Set Quality tasks,
 * then a Sequence of HttpStreamingMediaSegmentTask and Sleep ${playtimeSlack}, left when
 * ${endOfStream} is 1. Each task gets its BeanInfo defaults, then the user's property=value
 * settings. logLevel and iterations are the host's own settings.
 */
public class StreamingSequence {

	private static final Class<?>[][] FORMAT_TASKS = {
		{ HttpStreamingHlsInitTask.class, HttpStreamingHlsSetQualityTask.class },
		{ HttpStreamingDashInitTask.class, HttpStreamingDashSetQualityTask.class },
		{ HttpStreamingHssInitTask.class, HttpStreamingHssSetQualityTask.class },
		{ HttpStreamingHdsInitTask.class, HttpStreamingHdsSetQualityTask.class } };
	private static final String[] FORMATS = { "hls", "dash", "hss", "hds" };

	private final Map<String, String> settings = new HashMap<String, String>();
	private final SystemTaskRuntime runtime;
	private String remainingVariable;
	private String slackVariable;
	private String loadTimeVariable;

	public StreamingSequence(String format, String url, String... properties) {
		settings.put("URL", url);
		settings.put("format", format);
		for (String property : properties) {
			int eq = property.indexOf('=');
			settings.put(property.substring(0, eq), property.substring(eq + 1));
		}
		runtime = new SystemTaskRuntime(Integer.parseInt(settingOr("logLevel", "20000")));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			printUsage();
			return;
		}
		String[] properties = new String[args.length - 2];
		System.arraycopy(args, 2, properties, 0, properties.length);
		System.exit(new StreamingSequence(args[0], args[1], properties).play());
	}

	public SystemTaskRuntime getRuntime() {
		return runtime;
	}

	/** @return 0 when the sequence ran to its end, 1 when a task failed */
	public int play() throws Exception {
		int format = Arrays.asList(FORMATS).indexOf(settings.get("format"));
		if (format < 0) {
			throw new IllegalArgumentException("unknown format " + settings.get("format") + ", expected hls, dash, hss or hds");
		}
		Task init = createTask(FORMAT_TASKS[format][0]);
		Task segment = createTask(HttpStreamingMediaSegmentTask.class);
		remainingVariable = (String) property(init, "remainingSegmentsVariableName");
		slackVariable = (String) property(segment, "playTimeSlackVariable");
		loadTimeVariable = (String) property(segment, "videoLoadTimeVariable");
		try {
			if (settings.containsKey("csvFilePath")) {
				execute(createTask(HttpStreamingReportTask.class));
			}
			execute(init);
			execute(createTask(FORMAT_TASKS[format][1]));
			int iterations = Integer.parseInt(settingOr("iterations", String.valueOf(runtime.getVariable(remainingVariable))));
			for (int i = 0; i < iterations && !"1".equals(runtime.getVariable("endOfStream")); i++) {
				execute(segment);
				Thread.sleep(Long.parseLong(runtime.getVariable(slackVariable)));
			}
			return 0;
		} catch (TaskExecuteException e) {
			System.out.println("FAILED: " + e.getMessage());
			return 1;
		} finally {
			runtime.end();
		}
	}

	private String settingOr(String name, String defaultValue) {
		return settings.containsKey(name) ? settings.get(name) : defaultValue;
	}

	private void execute(Task task) throws TaskExecuteException {
		ResultHandler result = new ResultHandler();
		task.execute(runtime, result);
		System.out.println(task.getClass().getSimpleName() + ": transactions=" + result.transactions + ", bytesRead=" + result.bytesRead
				+ ", bytesWritten=" + result.bytesWritten + ", ttfb=" + result.ttfb + " ms; endOfStream=" + runtime.getVariable("endOfStream")
				+ ", " + remainingVariable + "=" + runtime.getVariable(remainingVariable) + ", " + slackVariable + "=" + runtime.getVariable(slackVariable)
				+ (loadTimeVariable.isEmpty() ? "" : ", " + loadTimeVariable + "=" + runtime.getVariable(loadTimeVariable)));
	}

	/** Creates the task and sets its BeanInfo defaults, then the user's values for its properties. */
	private Task createTask(Class<?> taskClass) throws Exception {
		Task task = (Task) taskClass.getDeclaredConstructor().newInstance();
		for (PropertyDescriptor descriptor : beanInfo(taskClass).getPropertyDescriptors()) {
			Object value = settingOr(descriptor.getName(), null);
			if (value == null) {
				value = descriptor.getValue(TaskBeanInfo.DEFAULT_VALUE);
			}
			descriptor.getWriteMethod().invoke(task, convert(value, descriptor.getPropertyType()));
		}
		return task;
	}

	private static Object convert(Object value, Class<?> type) {
		String text = String.valueOf(value).trim();
		if (type == Integer.class) {
			return Integer.valueOf(text);
		}
		if (type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		return String.valueOf(value);
	}

	private static Object property(Task task, String name) throws Exception {
		for (PropertyDescriptor descriptor : beanInfo(task.getClass()).getPropertyDescriptors()) {
			if (descriptor.getName().equals(name)) {
				return descriptor.getReadMethod().invoke(task);
			}
		}
		return null;
	}

	private static BeanInfo beanInfo(Class<?> taskClass) throws Exception {
		return (BeanInfo) Class.forName(taskClass.getName() + "BeanInfo").getDeclaredConstructor().newInstance();
	}

	/** The usage, then what the host's editor shows of each task. */
	private static void printUsage() throws Exception {
		System.out.println("usage: <hls|dash|hss|hds> <manifest URL> [property=value ...]");
		System.out.println("  properties: any task parameter below, logLevel (10000 debug, 20000 info, 40000 error)"
				+ " and iterations (default: the remaining segment iterations)\n");
		Class<?>[] taskClasses = { HttpStreamingReportTask.class, HttpStreamingHlsInitTask.class, HttpStreamingHlsSetQualityTask.class,
				HttpStreamingDashInitTask.class, HttpStreamingDashSetQualityTask.class, HttpStreamingHssInitTask.class,
				HttpStreamingHssSetQualityTask.class, HttpStreamingHdsInitTask.class, HttpStreamingHdsSetQualityTask.class,
				HttpStreamingMediaSegmentTask.class };
		for (Class<?> taskClass : taskClasses) {
			BeanInfo beanInfo = beanInfo(taskClass);
			BeanDescriptor beanDescriptor = beanInfo.getBeanDescriptor();
			System.out.println(taskClass.getSimpleName() + (beanInfo instanceof AbstractHttpStreamingTaskBeanInfo
					? " [module " + ((AbstractHttpStreamingTaskBeanInfo) beanInfo).getModule() + "]" : "")
					+ ": " + beanDescriptor.getValue("description"));
			System.out.println("  " + String.valueOf(beanDescriptor.getValue("classInfo")).replace("\n", "\n  "));
			for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
				System.out.println("    " + descriptor.getName() + " (" + descriptor.getDisplayName() + "), default: "
						+ descriptor.getValue(TaskBeanInfo.DEFAULT_VALUE));
			}
			System.out.println();
		}
	}

	/** Keeps what one task execution reported last. */
	public static class ResultHandler implements TaskResultHandler {

		int transactions;
		long bytesRead;
		long bytesWritten;
		long ttfb;

		public void setByteData(byte[] data) {
		}

		public void setCustomData(Object data) {
		}

		public void reportNumTransactions(int numTransactions) {
			transactions = numTransactions;
		}

		public void reportBytesRead(long read) {
			bytesRead = read;
		}

		public void reportBytesWritten(long written) {
			bytesWritten = written;
		}

		public void reportTimeToFirstByte(long ttfbMillis) {
			ttfb = ttfbMillis;
		}

		public int getExecuteTimeout() {
			return 60000;
		}
	}
}
