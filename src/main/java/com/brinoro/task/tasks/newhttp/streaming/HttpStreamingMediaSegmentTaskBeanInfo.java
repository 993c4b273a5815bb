/*
 * Supplies the JavaBeans metadata for HttpStreamingMediaSegmentTask. getPropertyDescriptors
 * registers three properties: the slack variable name, the video load time variable name and the
 * automatic restart flag. Each call passes a property name matching an accessor pair on the task,
 * a label, a help text and a last string argument. The base class collects them, and
 * getBeanProperties returns the result.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingMediaSegmentTaskBeanInfo extends AbstractHttpStreamingTaskBeanInfo{
    private static final Class beanClass = HttpStreamingMediaSegmentTask.class;
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        addTaskParameter(beanClass, "playTimeSlackVariable", 
                "Playtime Slack variable", "Name of variable containing slack = segmentPlaytime - segmentLoadtime", "playtimeSlack");
        // The empty last argument matches the task's empty default, under which no load time is
        // exported.
        addTaskParameter(beanClass, "videoLoadTimeVariable", 
                "Video Load Time Variable", "Name of variable containing video setgments load time in milliseconds.", "");
        // The help text describes the autoRestart behaviour; the task restarts only when the end
        // is reached without reaching the max end time.
        addTaskParameter(beanClass, "autoRestart", 
                "Automatic Restart", "If set, an automatic restart of the stream is done when the end of stream is reached.", "");
        return getBeanProperties();
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        bd.setValue("description", "HTTPStreamingMediaSegmentTask. " 
                + "Loads a Media Segment specified in a MasterPlaylist " 
                + "produced by a HttpStreamingInitTask.");
        // "classInfo" tells users to feed the exported slack value into a SleepTask.
        bd.setValue("classInfo", "This task loads a Media Segment. " 
                + "Before this task there MUST be a HttpStreamingInitTask "
                + "and a Sequence, see HTTPStreamingInitTask.\n"
                + "The difference between the Media Segments play time "
                + "and the load time is exported in the variable \"playtimeSlack\":\n"
                + "Use \"playtimeSlack\" as input to a SleepTask ( Sleep Time: ${playtimeSlack} )."
                );
        return bd;
    }

}
