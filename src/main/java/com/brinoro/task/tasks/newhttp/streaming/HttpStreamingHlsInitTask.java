/*
 * Init task that passes HLS as the media type to its base init task through getMediaType.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.playlist.MediaType;

public class HttpStreamingHlsInitTask extends AbstractHttpStreamingInitTask {

	@Override
	protected MediaType getMediaType() {
		return MediaType.HLS;
	}

	
}
