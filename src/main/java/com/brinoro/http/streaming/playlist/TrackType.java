package com.brinoro.http.streaming.playlist;

/**
 * Enumeration for the Track Type which identifies
 * a Media Playlist as Audio, Video or Text.
 */
public enum TrackType {
	VIDEO("video"),
	AUDIO("audio"),
	TEXT("text");

	private String name;

	TrackType(String name){
		this.name = name;
	}

	/**
	 * Determines the Track Type given the name of a HLS Media Playlist
	 *
	 * @param typeString the string containing typical names for HLS Media Playlists
	 * @return the determined Track Type or null if nothing could be determined
	 */
	public static TrackType determineTrackType(String typeString) {
		// Throws NullPointerException on null input. Lowercasing uses the default locale.
		String type = typeString.toLowerCase();
		TrackType trackType = null;
		// Order decides ties: a name containing both "video" and "audio" is VIDEO.
		if (type.contains(VIDEO.name)) {
			trackType = VIDEO;
		} else if (type.contains(AUDIO.name)) {
			trackType = AUDIO;
		} else if (type.contains(TEXT.name)) {
			trackType = TEXT;
		}
		else if (type.contains("application/mp4")) {
			trackType = TEXT;
		}
		return trackType;
	}

	public String getName() {
		return name;
	}
}
