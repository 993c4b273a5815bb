/*
 * Describes the DASH init task to the bean framework. It registers a URL parameter defaulting to a
 * sample .mpd manifest, plus the init parameters the base class adds for MPEG-DASH. It also builds
 * a descriptor with a short title and a help text written inline.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.playlist.MediaType;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingDashInitTaskBeanInfo extends AbstractHttpStreamingInitTaskBeanInfo {
	
	private final static Class beanClass = HttpStreamingDashInitTask.class;

	
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// The URL parameter is registered on the same task class as the shared init parameters,
		// and the returned descriptors are read back through getBeanProperties.
		addTaskParameter(beanClass, "URL", "URL", "URL to streaming manifest", "http://www-itec.uni-klu.ac.at/dash/js/content/bunny_ibmff_1080.mpd");
		addInitTaskParameters(beanClass, MediaType.MPEG_DASH);
		
		return getBeanProperties();
	}
	
	
	@Override
	public BeanDescriptor getBeanDescriptor() {
		// Unlike the set-quality BeanInfos, this descriptor is built inline rather than through a
		// shared helper, so its help text can describe master playlist handling and quality
		// selection.
		BeanDescriptor bd = new BeanDescriptor(beanClass);
		bd.setValue("description", "HTTP Streaming Init Task.");	
		bd.setValue("classInfo", 
					"This task takes a URL to a Master Media MasterPlaylist and a MediaQuality as arguments. The task sets the URL to the MediaPlaylist for the choosen media quality. \nIf the given bitrate isn't supported by the Master Media MasterPlaylist the task will FAIL by throwing an exception.\n\n" +
		    		"This task produces a MasterPlaylist of MediaPlaylists for different media qualities. which are consumed by subsequent HttpStreamingMediaSegmentTasks.\n" +
		    		"Between this task and the HttpStreamingMediaSegmentTask there must be a Sequence.\n\n" +
					"To set proxy, verbose flag and other common parameters\nuse the HttpInitTask before this task");
		return bd;
	}
	
	
		
	

}
