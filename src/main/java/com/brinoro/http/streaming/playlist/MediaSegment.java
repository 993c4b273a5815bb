package com.brinoro.http.streaming.playlist;

/**
 * Represents a Media Segment in a HLS Media Playlist, a Fragment in a HDS Bootstrap or
 * a Media Segment in a HSS stream
 */
public final class MediaSegment {
	// index in all segments, starting with 0
	private int sequenceIndex = -1;

	// URL or URL fragment pointing to a media/fragment file
	private String mediaSegmentUrlFragment;

	// parent Media Playlist
	private MediaPlaylist parentMediaPlaylist;

	/**
	 * When true, the default branch of getMediaSegmentUrl prefixes the parent's base URL; when
	 * false, the stored value is returned unchanged. HDS and MPEG_DASH ignore this flag.
	 */
	private boolean urlFragment = true;

	// stream time unit for this segment
	// 0: not set, in which case the parent's timeScale will be returned
	private long timeScale = 0;

	// duration of this segment in the defined time units
	private long duration = 0;

	// start time of this segment in the defined time units
	private long startTime;

	// content of the relative url path in the segment header
	private String byteRange = null;

	// Indicates that this is a special Media Segment containing the Initialization Data
	private boolean initializationData = false;

	/**
	 * Throws if neither this segment nor its parent supplies a time scale, because the millisecond
	 * fields go through getTimeScale.
	 */
	@Override
	public String toString() {
		return "MediaSegment{" +
				"urlFrag=" + mediaSegmentUrlFragment +
				", sequenceIndex=" + sequenceIndex +
				", startTime=" + startTime +
				", endTime=" + (startTime + duration) +
				", startTimeMillis=" + getStartTimeMillis() +
				", endTimeMillis=" + getEndTimeMillis() +
				'}';
	}

	/**
	 * Returns the media segment's URL or URL fragment.
	 * In case of HDS, this is a fragment pointing to the .f4f binary file.
	 * In case of HLS, this is an URL pointing to the media segment.
	 * In case of HSS, this is an URL pointing to the media segment.
	 *
	 * @return the media segment URL fragment
     */
	public String getMediaSegmentUrlFragment() {
		return mediaSegmentUrlFragment;
	}

	/**
	 * Sets the media segment's URL or URL fragment
	 *
	 * @param mediaSegmentUrlFragment the media segment URL fragment
     */
	public void setMediaSegmentUrlFragment(String mediaSegmentUrlFragment) {
		this.mediaSegmentUrlFragment = mediaSegmentUrlFragment;
	}

	/**
	 * Returns the parent Media Playlist
	 *
	 * @return the parent Media Playlist
     */
	public MediaPlaylist getParentMediaPlaylist() {
		return parentMediaPlaylist;
	}

	/**
	 * Sets the parent Media Playlist
	 *
	 * @param parentMediaPlaylist the parent Media Playlist
     */
	public void setParentMediaPlaylist(MediaPlaylist parentMediaPlaylist) {
		this.parentMediaPlaylist = parentMediaPlaylist;
	}

	/**
	 * Returns a full URL by combining the parent playlist's base URL with the Media Segment's URL Fragment.
	 *
	 * @return the full URL of the Media Segment.
     */
	public String getMediaSegmentUrl() {
        // Needs a parent playlist, since the media type and base URL both come from it.
        String url;
        switch(getMediaType()) {
            // HDS joins base URL and fragment with no separator, so one of them must already carry
            // it.
            case HDS:
                url = getParentMediaPlaylist().getBaseUrl() + getMediaSegmentUrlFragment();
                break;
            // MPEG_DASH always inserts a "/" between base URL and fragment.
            case MPEG_DASH:
                url = getParentMediaPlaylist().getBaseUrl() + "/" + getMediaSegmentUrlFragment();
                break;
            default:
                if (isUrlFragment()) {
                    if (getMediaSegmentUrlFragment().startsWith("/")) {
                        url = MediaUtil.combineURLs(getParentMediaPlaylist().getBaseUrl(), getMediaSegmentUrlFragment());
                    } else {
                        url = getParentMediaPlaylist().getBaseUrl() + "/" + getMediaSegmentUrlFragment();
                    }
                } else {
                    url = getMediaSegmentUrlFragment();
                }
                break;
        }
		return url;
	}

	private MediaType getMediaType() {
		return getParentMediaPlaylist().getMediaType();
	}

	private boolean isUrlFragment() {
		return urlFragment;
	}

	public void setIsUrlFragment(boolean aUrlFragment) {
		urlFragment = aUrlFragment;
	}

	/**
	 * Returns the time unit for this Media Segment.
	 *
	 * @return the time unit for this Media Segment. If this value has not been set (0),
	 * the Media Segment's parent Media Playlist is queried for the time unit.
     */
	public long getTimeScale() {
		// 0 means "inherit". The parent's value is returned as is, even if it is also 0; later
		// divisions then throw ArithmeticException.
		long scale = timeScale;
		if (scale == 0) {
			MediaPlaylist parent = getParentMediaPlaylist();
			if (parent == null) {
				throw new RuntimeException("MediaSegment.getTimeScale(): ERROR: No timeScale has been set!");
			}
			scale = parent.getTimeScale();
		}
		return scale;
	}

	/**
	 * Sets the time unit for this Media Segment. In HSS and MPEG-DASH, it is quite common to have
	 * the time unit declared only on the playlist level, so use 0 for those scenarios.
	 *
	 * @param timeScale the time unit for this Media Segment, or 0 to calculate it from the parent Media Playlist.
     */
	public void setTimeScale(long timeScale) {
		this.timeScale = timeScale;
	}

	/**
	 * Returns the time duration of this Media Segment, as specified in this Media Segment's time unit.
	 *
	 * @return the time duration of this Media Segment, as specified in this Media Segment's time unit.
     */
	public long getDuration() {
		return duration;
	}

	/**
	 * Sets the duration of this Media Segment, as specified in this Media Segment's time unit.
	 *
	 * @param duration the duration of this Media Segment, as specified in this Media Segment's time unit.
     */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Calculates this Media Segment's duration in milliseconds.
	 * The Media Segment's time unit and duration are used for the calculation.
	 *
	 * @return the duration in milliseconds
     */
	public long getDurationMillis() {
		// Truncates toward zero: 3003 units at scale 90000 gives 3003000 / 90000 = 33 ms.
		return MediaUtil.timeUnitsToMillis(getDuration(), getTimeScale());
	}

	/**
	 * Sets this Media Segment's duration in milliseconds.
	 * The duration is converted to this Media Segment's time unit.
	 *
	 * @param playTimeMillis the play time in milliseconds
     */
	public void setDurationMillis(long playTimeMillis) {
		// The time scale must be resolvable when this is called, because only time units are
		// stored. A round trip can lose precision: 1 ms at scale 10 is stored as 0.
		setDuration(MediaUtil.millisToTimeUnits(playTimeMillis, getTimeScale()));
	}

	/**
	 * Returns this Media Segment's start time, as specified in this Media Segment's time unit.
	 *
	 * @return this Media Segment's start time, as specified in this Media Segment's time unit.
     */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Returns this Media Segment's start time in milliseconds.
	 * The Media Segment's time unit and start time are used for the calculation.
	 *
	 * @return the start time in milliseconds
     */
	public long getStartTimeMillis() {
		return MediaUtil.timeUnitsToMillis(getStartTime(), getTimeScale());
	}

	/**
	 * Sets this Media Segment's start time, as specified in this Media Segment's time unit.
	 *
	 * @param startTime this Media Segment's start time, as specified in this Media Segment's time unit.
     */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Returns one time unit for this Media Segment in nanoseconds.
	 *
	 * @return one time unit for this Media Segment in nanoseconds.
     */
	public long getTimeUnitNanosecs() {
		// Integer division: scale 10000 gives 100000 ns, and scale 90000 gives 11111 ns.
		return MediaUtil.oneTimeUnitInNanosecs(getTimeScale());
	}

	/**
	 * Returns this Media Segment's end time, as specified in this Media Segment's time unit.
	 *
	 * @return this Media Segment's end time, as specified in this Media Segment's time unit.
     */
	public long getEndTime() {
		return getStartTime() + getDuration();
	}

	/**
	 * Returns this Media Segment's end time in milliseconds.
	 *
	 * @return this Media Segment's end time in milliseconds.
     */
	public long getEndTimeMillis() {
		// Converts the summed units once, so there is only one truncation, instead of adding two
		// truncated millisecond values.
		return MediaUtil.timeUnitsToMillis(getEndTime(), getTimeScale());
	}

	/**
	 * Returns this Media Segment's relative url path in the segment header
	 *
	 * @return this Media Segment's relative url path in the segment header
	 */
	public String getByteRange() {
		return byteRange;
	}

	/**
	 * Returns true when this is a byte range stream
	 *
	 * @return true when this is a byte range stream
     */
	public boolean isByteRange() {
		// Both null and "" mean "no byte range".
		return getByteRange() != null && !"".equals(getByteRange());
	}

	/**
	 * Sets this Media Segment's relative url path in the segment header
	 */
	public void setByteRange(String aByteRange) {
		byteRange = aByteRange;
	}

	/**
	 * Returns true when this Media Segment contains the Initialization Data
	 *
	 * @return true when this Media Segment contains the Initialization Data
	 */
	public boolean isInitializationData() {
		return initializationData;
	}

	/**
	 * Sets an indication for when this Media Segment contains the Initialization Data
	 *
	 * @param aInitializationData set to true if this Media Segment contains the Initialization Data
     */
	public void setInitializationData(boolean aInitializationData) {
		initializationData = aInitializationData;
	}

	/**
	 * Returns the index of this segment, starting with 0
	 *
	 * @return the index of this segment, starting with 0
     */
	public int getSequenceIndex() {
		// Returns -1 until setSequenceIndex is called.
		return sequenceIndex;
	}

	/**
	 * Sets the index of this segment, starting with 0
	 *
	 * @param sequenceIndex the index of this segment, starting with 0
     */
	public void setSequenceIndex(int sequenceIndex) {
		this.sequenceIndex = sequenceIndex;
	}
}
