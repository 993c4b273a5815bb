/*
 * Enumerates whether a stream is on demand, live, or live but ended, each with a readable
 * description.
 */
package com.brinoro.http.streaming.playlist;

/**
 * Enumeration for the Stream Type
 */
public enum StreamType {
	VOD("Video On Demand"),
	LIVE("Live Stream"),
	LIVE_ENDED("Ended Live Stream");


	private String description;

	StreamType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
