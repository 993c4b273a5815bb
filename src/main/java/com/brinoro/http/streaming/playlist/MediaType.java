/*
 * Enumerates the four adaptive streaming formats, each with a readable description; MediaSegment
 * switches on this value to decide how segment URLs are built.
 */
package com.brinoro.http.streaming.playlist;

/**
 * Represents the Media Type of an Adaptive Streaming scenario
 */
public enum MediaType {
	HLS("Apple Http Live Streaming"),
	HSS("Microsoft Http Smooth Streaming"),
	HDS("Adobe Http Dynamic Streaming"),
	MPEG_DASH("Moving Picture Expert Group - Dynamic Adaptive Streaming over HTTP");

	private final String description;

    MediaType(String aDescription) {
		description = aDescription;
	}

	public String getDescription() {
		return description;
	}
}
