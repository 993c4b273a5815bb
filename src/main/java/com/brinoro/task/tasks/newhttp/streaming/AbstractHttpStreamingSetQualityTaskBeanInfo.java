/*
 * Supplies the bean metadata shared by the set-quality tasks. One method registers five
 * quality-related parameters, each with a label, help text and default. The other builds a
 * BeanDescriptor that pairs a caller-supplied title with a fixed help text. The concrete DASH and
 * HDS BeanInfo subclasses call both methods from their own overrides, passing their own task
 * class.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import java.beans.BeanDescriptor;

public abstract class AbstractHttpStreamingSetQualityTaskBeanInfo extends AbstractHttpStreamingTaskBeanInfo {
	
	
	/**
	 * Registers the parameters on whatever class is passed in, so each subclass calls it with its
	 * own task class and then returns getBeanProperties.
	 */
	void addCommonSetQualityTaskParameters(Class beanClass) {
		addTaskParameter(beanClass, "videoMediaQuality", "Media Quality",  "The Media Quality to be used for the following media segment downloads. Quality can either be defined as one of \"low\", \"medium\" or \"high\" or it can be given as an exact integer. See the execution log to see available qualities.", "medium");
		// The default of 0 leaves adaptive bitrate off, as the help text says, so only
		// videoMediaQuality decides the quality until a bitrate is entered.
		addTaskParameter(beanClass, "expectedBitrate", "Expected Bitrate (kbit/s)", "Expected segment download bitrate in kilobit per second.\nIf set, this will enable adaptive bitrate and shift quality as needed.\n(Set to 0 to disable adaptive bitrate and only set quality manually.)", 0);
		// Both thresholds are percentages of expectedBitrate. With the defaults and an expected
		// 1000 kbit/s, the help texts put the downshift point at 800 kbit/s and the upshift point
		// at 500 kbit/s.
		addTaskParameter(beanClass, "downshiftThreshold", "Downshift Threshold (%)", "Threshold in percent of expected bitrate when a downshift of quality will be done.", 80);
		addTaskParameter(beanClass, "upshiftThreshold", "Upshift Threshold (%)", "Threshold in percent of expected bitrate when an upshift of quality will be done.", 50);
		// A default of 1 means a single threshold crossing is enough to shift quality.
		addTaskParameter(beanClass, "consecutiveThresholdExceedings", "Consecutive Threshold Exceedings", "Number of consecutive times a threshold must be exceeded before a shift of quality is done.", 1);    
	}	

	
	/**
	 * The title becomes the descriptor's description. The classInfo text is the same for every
	 * subclass that uses this helper.
	 */
	BeanDescriptor getCommonBeanDescriptor(Class beanClass, String title) {
		BeanDescriptor bd = new BeanDescriptor(beanClass);
		bd.setValue("description", title);	
		bd.setValue("classInfo", 
					"This task takes a Media Quality parameter and creates a MediaPlaylist containing URLs and parameters\n" +
					"for the MediaSegments to be played.\n\n" +
					"The Media Quality can be given as a number or as one of \"low\", \"medium\" or \"high\" for easy setup.\n" +
					"See the execution log to see available qualities.\n" +
					"The MediaPlaylist and its Media Segments are consumed by subsequent HttpStreamingMediaSegmentTasks.\n" +
					"Between this task and the HttpStreamingMediaSegmentTask there must be a Sequence.\n" +
		    		"This task exports a variable \"mediaSegmentIterations\" that should be set in the Sequence \n" +
		    		"( Iterations: ${remainingSegmentIterations} ).\n\n" +
					"To set proxy, verbose flag and other common parameters use the HttpInitTask before this task\n");
		return bd;
	}
	
	
}
