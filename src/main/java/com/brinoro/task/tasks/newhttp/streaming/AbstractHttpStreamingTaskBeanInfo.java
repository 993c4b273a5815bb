/*
 * Base BeanInfo for the streaming tasks; every subclass reports itself under the HTTP-STREAMING
 * module.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.task.api.TaskBeanInfo;

public abstract class AbstractHttpStreamingTaskBeanInfo extends TaskBeanInfo {

	private static String MODULE_NAME = "HTTP-STREAMING";

	public String getModule() {
		return MODULE_NAME;
	}
	
}
