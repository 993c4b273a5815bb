/*
 * Bean metadata for HttpStreamingHlsSetQualityTask. The base class builds the common set-quality
 * parameters and the descriptor. Only the HLS title text is specific to this class.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingHlsSetQualityTaskBeanInfo  extends AbstractHttpStreamingSetQualityTaskBeanInfo {
    private static final Class beanClass = HttpStreamingHlsSetQualityTask.class;
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The same common parameters are registered for the HSS variant.
        addCommonSetQualityTaskParameters(beanClass);
        return getBeanProperties();
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return getCommonBeanDescriptor(beanClass, "HTTP Streaming HLS Set Quality Task.");
    }

}
