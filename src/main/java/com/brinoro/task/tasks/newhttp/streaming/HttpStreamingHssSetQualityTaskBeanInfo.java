/*
 * Bean metadata for HttpStreamingHssSetQualityTask. The base class builds the common set-quality
 * parameters and the descriptor. Only the HSS title text is specific to this class.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingHssSetQualityTaskBeanInfo extends AbstractHttpStreamingSetQualityTaskBeanInfo {
    private static final Class beanClass = HttpStreamingHssSetQualityTask.class;
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The same common parameters are registered for the HLS variant.
        addCommonSetQualityTaskParameters(beanClass);
        return getBeanProperties();
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return getCommonBeanDescriptor(beanClass, "HTTP Streaming HSS Set Quality Task.");
    }

}
