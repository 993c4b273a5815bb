/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tasks' BeanInfos: collects the task parameters that the host's editor shows and
 * whose defaults the host sets before the user's values.
 */
public class TaskBeanInfo extends SimpleBeanInfo {

	/** Name of the PropertyDescriptor value that holds the parameter's default. */
	public static final String DEFAULT_VALUE = "defaultValue";

	private final List<PropertyDescriptor> beanProperties = new ArrayList<PropertyDescriptor>();

	protected void addTaskParameter(Class beanClass, String name, String displayName, String description, Object defaultValue) {
		try {
			PropertyDescriptor descriptor = new PropertyDescriptor(name, beanClass);
			descriptor.setDisplayName(displayName);
			descriptor.setShortDescription(description);
			descriptor.setValue(DEFAULT_VALUE, defaultValue);
			beanProperties.add(descriptor);
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException("no property " + name + " in " + beanClass.getName(), e);
		}
	}

	protected PropertyDescriptor[] getBeanProperties() {
		return beanProperties.toArray(new PropertyDescriptor[0]);
	}
}
