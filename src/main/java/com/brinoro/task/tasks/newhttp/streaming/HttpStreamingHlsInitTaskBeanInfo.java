/*
 * Supplies the JavaBeans metadata for HttpStreamingHlsInitTask. getPropertyDescriptors first
 * registers a URL parameter whose last argument is an example HLS playlist URL. It then adds the
 * init parameters shared by the streaming init tasks, selected for MediaType.HLS, and returns
 * everything the base class has collected. getBeanDescriptor builds a short title and a longer
 * usage text about the related tasks and the exported playlist variable.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.playlist.MediaType;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingHlsInitTaskBeanInfo extends AbstractHttpStreamingInitTaskBeanInfo{
    /**
     * Every parameter and the descriptor in this class are registered against this one class.
     */
    private static final Class beanClass = HttpStreamingHlsInitTask.class;
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
		// The URL parameter is added before the shared init parameters, so it is collected ahead
		// of them in the base class's property list.
		addTaskParameter(beanClass, "URL", "URL", "URL to streaming manifest", "http://203.0.113.10:9935/vod/mp4:sample.mp4/playlist.m3u8");
        // Passing MediaType.HLS asks the base class for the HLS set of shared init parameters.
        addInitTaskParameters(beanClass, MediaType.HLS);
        return getBeanProperties();
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        // "description" holds the one-line title and "classInfo" the longer help text.
        bd.setValue("description", "HTTP Streaming Init Task.");
        bd.setValue("classInfo", "This task takes a URL to a Master Media MasterPlaylist and a "
                + "MediaQuality as arguments. The task sets the URL to the MediaPlaylist for the "
                + "choosen media quality. \nIf the given bitrate isn't supported by the Master Media "
                + "MasterPlaylist the task will FAIL by throwing an exception.\n\nThis task produces "
                + "a MasterPlaylist of MediaPlaylists for different media qualities. which are "
                + "consumed by subsequent HttpStreamingHlsMediaSegmentTasks.\nBetween this task "
                + "and the HttpStreamingMediaSegmentTask there must be a Sequence.\n"
                + "This task exports a variable \"mediaPlaylistUrl\" that should be set in "
                + "the following HttpStreamingHlsSetQualityTask ( URL: ${mediaPlaylistURL} ).\n"
                + "\nTo set proxy, verbose flag and other common parameters\n"
                + "use the HttpInitTask before this task");
        return bd;
    }

}
