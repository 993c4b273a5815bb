/*
 * Describes HttpStreamingReportTask for bean introspection: it registers the task's three
 * parameters with their labels, help text and defaults, and supplies the description and CSV
 * layout text.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.task.api.TaskBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

/**
 * Bean info for {@link HttpStreamingReportTask}.
 * Specifies task bean property descriptions.
 */
public class HttpStreamingReportTaskBeanInfo extends TaskBeanInfo {
    private static final Class beanClass = HttpStreamingReportTask.class;
    
    /**
     * Each call registers the parameters through addTaskParameter and returns whatever
     * getBeanProperties has collected. The defaults are an empty path, an interval of 60 seconds
     * and an empty quality list.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {        
        addTaskParameter(beanClass,"csvFilePath","CSV File Path","Path to streaming report CSV file","");
        addTaskParameter(beanClass,"timeSlotInterval","Time Slot Interval (s)","Time in seconds between each time streaming information is written to disk",60);
        addTaskParameter(beanClass,"mediaQualities","Media Qualities","Comma separated list of video media qualities to count segments for (qualities not in list is reported as 'other')","");
        
        return getBeanProperties();
    }
        
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        
        bd.setValue("description","Task to collect HTTP streaming results in background and write them to\n" +
                "a CSV file using a specified time slot.");
        // This header layout matches the one HttpStreamingReporter writes: one segment column per
        // configured quality, then a final 'other' column.
        bd.setValue("classInfo",
                "The CSV file starts with a header line:\n" +
                "Timestamp,Upshifts,Downshifts,Bitrate (bit/s),Segments (bitrate 1),Segments (bitrate 2),...,Segments (bitrate N),Segments (other)\n" +
                "Followed by one data line per time slot.\n" +
                "(Timestamp is written in ISO 8601 format using system time zone)");
        
        return bd;
    }
            
}
