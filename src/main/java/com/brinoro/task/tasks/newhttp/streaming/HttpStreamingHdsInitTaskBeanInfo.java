/*
 * Describes the HDS init task to the bean framework. It registers a URL parameter defaulting to a
 * sample .f4m manifest, plus the base init parameters for HDS. It also builds a descriptor titled
 * for HTTP Dynamic Streaming.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.playlist.MediaType;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingHdsInitTaskBeanInfo extends AbstractHttpStreamingInitTaskBeanInfo {
	
	private final static Class beanClass = HttpStreamingHdsInitTask.class;

	
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// The URL parameter is registered before the shared HDS init parameters, on the same task
		// class.
		addTaskParameter(beanClass, "URL", "URL", "URL to streaming manifest", "http://203.0.113.10/vod/hds_sample1_manifest.f4m");
		addInitTaskParameters(beanClass, MediaType.HDS);
		
		return getBeanProperties();
	}
	
	
	@Override
	public BeanDescriptor getBeanDescriptor() {
		// The help text is written inline. It names the mediaPlaylistUrl variable that the
		// following set-quality task is expected to read.
		BeanDescriptor bd = new BeanDescriptor(beanClass);
		bd.setValue("description", "Adobe HTTP Dynamic Streaming HDS Init Task.");	
		bd.setValue("classInfo", 
					"This task takes a URL to a Master Media MasterPlaylist and a MediaQuality as arguments. The task sets the URL to the MediaPlaylist for the choosen media quality. \nIf the given bitrate isn't supported by the Master Media MasterPlaylist the task will FAIL by throwing an exception.\n\n" +
		    		"This task produces a MasterPlaylist of MediaPlaylists for different media qualities. which are consumed by subsequent HttpStreamingHdsMediaSegmentTasks.\n" +
		    		"This task exports a variable \"mediaPlaylistUrl\" that should be set in the following HttpStreamingHlsSetQualityTask ( URL: ${mediaPlaylistURL} ).\n\n" +
					"To set proxy, verbose flag and other common parameters\nuse the HttpInitTask before this task");
		return bd;
	}
	
	
		
	

}
