/*
 * Holds the shared, mutable state of one streaming session: the master playlist, the current audio
 * and video media playlists, segment pointers, iteration counters, time limits, end flags, the
 * query string and redirect and manifest options. The constructor builds a MediaTypeLogic for the
 * given media type and hands it this object, so the logic and the data refer to each other.
 * reset() starts a new pass over the current video playlist and needs that playlist to be set
 * first; dispose() releases only the playlists.
 */
package com.brinoro.http.streaming.logic;

import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.http.streaming.playlist.SegmentPointer;

public class HttpStreamData {

	private HttpStreamingLog log;
	/**
	 * Created once in the constructor, so getLogic returns the same instance for the whole life of
	 * this object.
	 */
	private final MediaTypeLogic mediaTypeLogic;
	private QualityManager qualityManager;

	private MasterPlaylist masterPlaylist;

	private MediaPlaylist currentVideoMediaPlaylist, currentAudioMediaPlaylist;

	/**
	 * This is the actual video segment pointer that we are going to load.
	 */
	private SegmentPointer currentVideoSegmentPointer = null;

	/**
	 * Starts as null and reset() clears it back to null, as it does for the current video pointer.
	 */
	private SegmentPointer lastLoadedAudioSegmentPointer = null;

	/**
	 * Counts up from 0, one step per increaseNumIterationsDone call, and reset() puts it back to
	 * 0.
	 */
	private int numIterationsDone = 0;
	/**
	 * Defaults to 0 until reset() seeds it from the video playlist's segment count; for example,
	 * 10 segments give 10. Otherwise it changes only through its setter.
	 */
	private int remainingIterations;

	/**
	 * -1 means no audio end time has been recorded yet, and reset() restores that value.
	 */
	private long currentAudioEndTime = -1;
	private long currentSegmentSlackTime;
    /**
     * -1 by default; reset() leaves this value, the slack time and the running start time alone,
     * so they carry over from one pass to the next.
     */
    private long videoMaxRequestedRunningTime = -1;
	private boolean isRequestedMaxEndTimeReached = false;
	private boolean isEndOfFile = false;

	private String queryString;
	private boolean rememberRedirect = false;

    private long runningStartTime = 0;

	private boolean alwaysReloadLiveManifest = false;
	

	public HttpStreamData(MediaType mediaType) {
		// Uses SysoutLog when the caller gives no log.
		this(mediaType, new SysoutLog());
	}
	
	public HttpStreamData(MediaType mediaType, HttpStreamingLog log) {
		// setLog runs only after this step and the next, so the log field is still null while the
		// logic is created and receives this object; the logic gets the log through its own
		// argument instead.
		mediaTypeLogic = MediaTypeLogic.createMediaTypeLogic(mediaType, log);
		mediaTypeLogic.setHttpStreamData(this);
		setLog(log);
	}

	public void reset() {
		this.numIterationsDone = 0;
		// Throws NullPointerException if no current video media playlist has been set before
		// reset() is called.
		this.remainingIterations = currentVideoMediaPlaylist.getNumberOfMediaSegmentsInPlaylist();
		currentAudioEndTime = -1;
		isRequestedMaxEndTimeReached = false;
		isEndOfFile = false;
		currentVideoSegmentPointer = null;
		lastLoadedAudioSegmentPointer = null;
	}
	
	public MediaTypeLogic getLogic() {
		return mediaTypeLogic;
	}

	public QualityManager getQualityManager() {
		return this.qualityManager;
	}

	public void setQualityManager(QualityManager qualityManager) {
		this.qualityManager = qualityManager;
	}

	public MasterPlaylist getMasterPlaylist() {
		return masterPlaylist;
	}

	public void setMasterPlaylist(MasterPlaylist masterPlaylist) {
		this.masterPlaylist = masterPlaylist;
	}

	public MediaPlaylist getCurrentVideoMediaPlaylist() {
		return currentVideoMediaPlaylist;
	}

	public void setCurrentVideoMediaPlaylist(
			MediaPlaylist currentVideoMediaPlaylist) {
		this.currentVideoMediaPlaylist = currentVideoMediaPlaylist;
	}

	public MediaPlaylist getCurrentAudioMediaPlaylist() {
		return currentAudioMediaPlaylist;
	}

	public void setCurrentAudioMediaPlaylist(
			MediaPlaylist currentAudioMediaPlaylist) {
		this.currentAudioMediaPlaylist = currentAudioMediaPlaylist;
	}

	public int getNumIterationsDone() {
		return numIterationsDone;
	}

	public int getRemainingIterations() {
		return remainingIterations;
	}

	public void setRemainingIterations(int remainingIterations) {
		this.remainingIterations = remainingIterations;
	}

	public long getRunningStartTime() {
		return runningStartTime;
	}

	public void setRunningStartTime(long timeSinceEpoch) {
		this.runningStartTime = timeSinceEpoch;
	}

	public long getCurrentAudioEndTime() {
		return currentAudioEndTime;
	}

	public void setCurrentAudioEndTime(long currentAudioEndTime) {
		this.currentAudioEndTime = currentAudioEndTime;
	}
	
	public long getCurrentSegmentSlackTime() {
		return currentSegmentSlackTime;
	}

	public void setCurrentSegmentSlackTime(long currentSegmentSlackTime) {
		this.currentSegmentSlackTime = currentSegmentSlackTime;
	}

    public long getVideoMaxRunningTime() {
		return videoMaxRequestedRunningTime;
	}
	
	public void setVideoMaxRunningTime(long videoMaxRunningTime) {
		this.videoMaxRequestedRunningTime = videoMaxRunningTime;
	}

	public boolean isRequestedMaxEndTimeReached() {
		return isRequestedMaxEndTimeReached;
	}

	public void setRequestedMaxEndTimeReached(boolean requestedMaxEndTimeReached) {
		this.isRequestedMaxEndTimeReached = requestedMaxEndTimeReached;
	}
	
	public boolean isEndOfFile() {
		return isEndOfFile;
	}
	
	public void setEndOfFile(boolean isEndOfFile) {
		this.isEndOfFile = isEndOfFile;
	}
	
	public HttpStreamingLog getLog() {
		return log;
	}
	
	public void setLog(HttpStreamingLog log) {
		this.log = log;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public boolean isRememberRedirect() {
		return this.rememberRedirect;
	}
	
	public void setRememberRedirect(boolean rememberRedirect) {
		this.rememberRedirect = rememberRedirect;
	}

	public SegmentPointer getCurrentVideoSegmentPointer() {
		return currentVideoSegmentPointer;
	}
	
	public void setCurrentVideoSegmentPointer(
			SegmentPointer currentVideoSegmentPointer) {
		this.currentVideoSegmentPointer = currentVideoSegmentPointer;
	}
	
	public SegmentPointer getLastLoadedAudioSegmentPointer() {
		return lastLoadedAudioSegmentPointer;
	}
	
	public void setLastLoadedAudioSegmentPointer(SegmentPointer lastLoadedAudioSegmentPointer) {
		this.lastLoadedAudioSegmentPointer = lastLoadedAudioSegmentPointer;
	}


	public boolean getAlwaysReloadLiveManifest() {
		return alwaysReloadLiveManifest;
	}

	public void setAlwaysReloadLiveManifest(boolean alwaysReloadLiveManifest) {
		this.alwaysReloadLiveManifest = alwaysReloadLiveManifest;
	}

	public void increaseNumIterationsDone() {
		this.numIterationsDone++;
	}

	/**
	 * Only the three playlists are dropped; the segment pointers, the logic, the quality manager
	 * and the counters keep their values.
	 */
	public void dispose() {
		this.masterPlaylist = null;
		this.currentAudioMediaPlaylist = null;
		this.currentVideoMediaPlaylist = null;
	}
}
