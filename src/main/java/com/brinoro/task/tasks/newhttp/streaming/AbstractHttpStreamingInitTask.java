/*
 * Starts an HTTP streaming session: execute creates a fresh streaming context, builds
 * HttpStreamData for the media type the subclass returns, copies the task's settings into it, and
 * asks the media-type logic to fetch the main manifest through an HttpCaller. On success it logs
 * the available video qualities and stores the remaining-segments variable name as a runtime
 * attribute, which the set-quality task later reads back. That task fetches the same context, so
 * this task must run first in a sequence. Subclasses only supply getMediaType.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.logic.HttpCaller;
import com.brinoro.http.streaming.logic.HttpResponseData;
import com.brinoro.http.streaming.logic.HttpStreamData;
import com.brinoro.http.streaming.logic.HttpStreamingException;
import com.brinoro.http.streaming.logic.MediaTypeLogic;
import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.task.api.Task;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.api.TaskRuntime;

/**
 * AbstractHttpStreamingInitTask.java
 */
abstract class AbstractHttpStreamingInitTask implements Task {

	private String url;
	private String queryString;
	/**
	 * When true, the query string is cleared from the stream data after the main manifest request,
	 * so later requests are sent without it.
	 */
	private boolean queryStringMainManifestOnly;
	private String remainingSegmentsVariableName;
	private String expectedResponseCodes;
	/**
	 * Primitive fields behind boxed getters and setters, so callers must pass non-null values;
	 * unboxing null throws NullPointerException.
	 */
	private int maxRunningTime;
	private boolean rememberRedirect;
	private boolean alwaysReloadLiveManifest;

	/**
	 * Runtime attribute key under which the configured expected response codes are stored;
	 * package-private so other classes here can read the same key.
	 */
	static final String EXPECTED_RESPONSE_CODES = "STREAMING_EXPECTED_RESPONSE_CODES";

	public void execute(TaskRuntime runtime, TaskResultHandler resultHandler) throws TaskExecuteException {
		// Clears byte and custom data so the task result carries none from this call.
		resultHandler.setByteData(null);
		resultHandler.setCustomData(null);

		// Creates a new context, unlike the set-quality task, which retrieves the existing one.
		HttpStreamingContext streamContext = HttpStreamingContext.createHttpStreamingContext(runtime);
		HttpStreamData data = new HttpStreamData(getMediaType(),
				streamContext.getStreamingLog());
		// Attaching the data to the context is what lets later tasks reach the parsed playlists
		// and settings.
		streamContext.setHttpStreamData(data);
		MediaTypeLogic logic = data.getLogic();
		data.setVideoMaxRunningTime(getMaxRunningTime());
		data.setQueryString(queryString);
		data.setRememberRedirect(isRememberRedirect());
		data.setAlwaysReloadLiveManifest(alwaysReloadLiveManifest);

		// Only non-blank codes are stored; null or a value such as "  ", which trims to "", leaves
		// the attribute unset.
		if (getExpectedResponseCodes() != null && !"".equals(getExpectedResponseCodes().trim())) {
			runtime.setAttribute(EXPECTED_RESPONSE_CODES, getExpectedResponseCodes());
			runtime.log(20000, "Expected response codes: " + getExpectedResponseCodes());
		}

		try {
			String url = getURL();
			HttpCaller httpCaller = new HttpCallerImpl(runtime, resultHandler);
			// Fetches and parses the main manifest; an expected failure response only logs its
			// code and skips logging qualities and setting the variable-name attribute.
			HttpResponseData response = logic.initiateStream(url, httpCaller);
			if (response.isExpectedFailure()) {
				runtime.log(20000, "Error response code: " + response.getResponseCode());
			} else {
				runtime.log(20000, logic.printVideoMediaQualities());
				// Detailed playlist logging runs only when the runtime log level is at most 10000,
				// avoiding the work otherwise.
				if (runtime.getLogLevel() <= 10000) {
					MasterPlaylist masterPlaylist = data.getMasterPlaylist();
					runtime.log(10000, "MasterPlaylistInitTask: {0}", masterPlaylist.getUrl());
					runtime.log(10000, "media type: {0}, {1}", new Object[]{masterPlaylist.getMediaType().toString(), masterPlaylist.getMediaType().getDescription()});
					runtime.log(10000, "stream type: {0}", masterPlaylist.getStreamType());
					runtime.log(10000, "playlists: {0} video, {1} audio", new Object[]{masterPlaylist.getVideoMediaPlaylists().size(), masterPlaylist.getAudioMediaPlaylists().size()});
					runtime.log(10000, "base URL: {0}", masterPlaylist.getBaseUrl());
					runtime.log(10000, "max running time: {0}", data.getVideoMaxRunningTime());
					runtime.log(10000, "remember redirect: {0}", data.isRememberRedirect());
					runtime.log(10000, "always reload live manifest: {0}", data.getAlwaysReloadLiveManifest());
				}
				// Read back by the set-quality task to know which variable receives the remaining
				// iteration count.
				runtime.setAttribute("remainingSegmentIterationsVariableName", getRemainingSegmentsVariableName());
			}

			if (response != null) {
				// Counts the manifest request as one transaction, with its byte counts and time to
				// first byte, on both the success and expected-failure paths.
				resultHandler.reportNumTransactions(1);
				resultHandler.reportBytesRead(response.getBytesRead());
				resultHandler.reportBytesWritten(response.getBytesWritten());
				resultHandler.reportTimeToFirstByte(response.getTtfb());
			}

			// Done after the main manifest request so that request still carries the query string.
			if (queryStringMainManifestOnly) {
				data.setQueryString(null);
			}

		} catch (HttpStreamingException | ParserException e) {
			// Streaming and parser failures are logged at level 40000 and rethrown with the
			// original as cause; the newly created context is left in place.
			String message = "AbstractHttpStreamingInitTask: " + e.toString();
			runtime.log(40000, message, e);
			throw new TaskExecuteException(e.getMessage(), e);
		}
	}

	/**
	 * Determines which MediaTypeLogic HttpStreamData uses to parse manifests and fetch segments.
	 */
	protected abstract MediaType getMediaType();

	public String getURL() { return url; }

	public void setURL(String url) { this.url = url; }

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public Boolean getQueryStringMainManifestOnly() {
		return queryStringMainManifestOnly;
	}

	public void setQueryStringMainManifestOnly(Boolean queryStringMainManifestOnly) {
		this.queryStringMainManifestOnly = queryStringMainManifestOnly;
	}

	public String getExpectedResponseCodes() {
		return expectedResponseCodes;
	}

	public void setExpectedResponseCodes(String expectedResponseCodes) {
		this.expectedResponseCodes = expectedResponseCodes;
	}

	public Boolean isRememberRedirect() { return rememberRedirect; }

	public void setRememberRedirect(Boolean rememberRedirect) {
		this.rememberRedirect = rememberRedirect;
	}

	public String getRemainingSegmentsVariableName() { return remainingSegmentsVariableName; }

	public void setRemainingSegmentsVariableName(String aRemainingSegmentsVariableName) {
		remainingSegmentsVariableName = aRemainingSegmentsVariableName;
	}

	public Integer getMaxRunningTime() {
		return maxRunningTime;
	}

	public void setMaxRunningTime(Integer aMaxRunningTime) {
		maxRunningTime = aMaxRunningTime;
	}

	public Boolean getAlwaysReloadLiveManifest() {
		return alwaysReloadLiveManifest;
	}

	public void setAlwaysReloadLiveManifest(Boolean alwaysReloadLiveManifest) {
		this.alwaysReloadLiveManifest = alwaysReloadLiveManifest;
	}
}
