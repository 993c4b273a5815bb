/*
 * Init task that passes HDS as the media type to its base init task through getMediaType.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.playlist.MediaType;

public class HttpStreamingHdsInitTask extends AbstractHttpStreamingInitTask {

	@Override
	protected MediaType getMediaType() {
		return MediaType.HDS;
	}
	
	
}
