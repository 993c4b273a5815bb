/*
 * Supplies the JavaBeans metadata for HttpStreamingHssInitTask. getPropertyDescriptors registers a
 * URL parameter with an example HSS manifest URL. It then adds the shared init parameters for
 * MediaType.HSS and returns the collected properties. getBeanDescriptor gives the same title as
 * the HLS variant, but its usage text leaves out the exported playlist variable.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.playlist.MediaType;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class HttpStreamingHssInitTaskBeanInfo extends AbstractHttpStreamingInitTaskBeanInfo{
    private static final Class beanClass = HttpStreamingHssInitTask.class;
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        addTaskParameter(beanClass, "URL", "URL", "URL to streaming manifest", "http://mediadl.microsoft.com/mediadl/iisnet/smoothmedia/Experience/BigBuckBunny_720p.ism/Manifest");
        // MediaType.HSS selects the HSS set of shared init parameters.
        addInitTaskParameters( beanClass, MediaType.HSS);
        return getBeanProperties();
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        bd.setValue("description", "HTTP Streaming Init Task.");
        // "classInfo" is the longer help text shown next to the short "description" title.
        bd.setValue("classInfo", "This task takes a URL to a Master Media MasterPlaylist and a "
                + "MediaQuality as arguments. The task sets the URL to the MediaPlaylist for the "
                + "choosen media quality. \nIf the given bitrate isn't supported by the Master Media "
                + "MasterPlaylist the task will FAIL by throwing an exception.\n\nThis task produces "
                + "a MasterPlaylist of MediaPlaylists for different media qualities. which are "
                + "consumed by subsequent HttpStreamingMediaSegmentTasks.\nBetween this task "
                + "and the HttpStreamingMediaSegmentTask there must be a Sequence.\n"
                + "\nTo set proxy, verbose flag and other common parameters\n"
                + "use the HttpInitTask before this task");
        return bd;
    }

}
