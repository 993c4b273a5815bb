/*
 * Pairs the audio and video PureHttpResult arrays from one segment batch; PureHttpUtil reports
 * them audio first, then video.
 */
package com.brinoro.task.tasks.newhttp.streaming.purehttp;

public final class PureSegmentResults {
	
	private PureHttpResult[] audioHttpResults;
	private PureHttpResult[] videoHttpResults;
	
	public PureSegmentResults(PureHttpResult[] audioHttpResults, PureHttpResult[] videoHttpResults) {
		this.audioHttpResults = audioHttpResults;
		this.videoHttpResults = videoHttpResults;
	}
	public PureHttpResult[] getAudioHttpResults() {
		return audioHttpResults;
	}
	public PureHttpResult[] getVideoHttpResults() {
		return videoHttpResults;
	}

}
