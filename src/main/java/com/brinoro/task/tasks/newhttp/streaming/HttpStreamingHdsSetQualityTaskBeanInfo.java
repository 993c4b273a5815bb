/*
 * Binds the HDS set-quality task to the shared set-quality parameters and descriptor, supplying
 * only its class and an HDS-specific title.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingHdsSetQualityTaskBeanInfo extends AbstractHttpStreamingSetQualityTaskBeanInfo {
	
	private final static Class beanClass = HttpStreamingHdsSetQualityTask.class;

	
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		addCommonSetQualityTaskParameters(beanClass);
		return getBeanProperties();
	}
	
	
	@Override
	public BeanDescriptor getBeanDescriptor() {
		return getCommonBeanDescriptor(beanClass, "HTTP Streaming HDS Set Quality Task.");
	}

	
}
