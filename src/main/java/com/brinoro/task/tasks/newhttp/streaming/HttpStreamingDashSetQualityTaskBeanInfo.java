/*
 * Binds the DASH set-quality task to the shared set-quality parameters and descriptor, supplying
 * only its class and a DASH-specific title.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingDashSetQualityTaskBeanInfo extends AbstractHttpStreamingSetQualityTaskBeanInfo {
	
	private final static Class beanClass = HttpStreamingDashSetQualityTask.class;

	
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		addCommonSetQualityTaskParameters(beanClass);
		return getBeanProperties();
	}
	
	
	@Override
	public BeanDescriptor getBeanDescriptor() {
		return getCommonBeanDescriptor(beanClass, "HTTP Streaming DASH Set Quality Task.");
	}

	
}
