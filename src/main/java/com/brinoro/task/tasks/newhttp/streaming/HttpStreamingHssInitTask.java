/*
 * Init task for HSS streams; it overrides only getMediaType, so the inherited init logic runs with
 * MediaType.HSS.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.playlist.MediaType;

public class HttpStreamingHssInitTask extends AbstractHttpStreamingInitTask {
    @Override
    protected MediaType getMediaType() {
        return MediaType.HSS;
    }
}
