/*
 * Selects the playback quality after the init task has run: it fetches the existing streaming
 * context, asks the media-type logic to set the requested video quality, and optionally installs
 * an automatic quality manager. It then publishes the endOfStream and remaining-iterations runtime
 * variables for sequence control and reports the request's transfer figures. On failure the
 * context is removed before the error is rethrown, so later tasks do not reuse the stream state.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.logic.HttpCaller;
import com.brinoro.http.streaming.logic.HttpResponseData;
import com.brinoro.http.streaming.logic.HttpStreamData;
import com.brinoro.http.streaming.logic.HttpStreamingException;
import com.brinoro.http.streaming.logic.QualityManager;
import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.task.api.Task;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.api.TaskRuntime;

abstract class AbstractHttpStreamingSetQualityTask implements Task {

	/**
	 * Passed unchanged as a string to the logic's setQuality, which interprets it.
	 */
	private String videoMediaQuality;
	/**
	 * A value above 0 turns on the automatic quality manager; the threshold fields are used only
	 * in that case.
	 */
	private int expectedBitrate;
	private int downshiftThreshold;
	private int upshiftThreshold;
	private int consecutiveThresholdExceedings;

	public void execute(TaskRuntime runtime, TaskResultHandler resultHandler) throws TaskExecuteException {
		resultHandler.setByteData(null);
		resultHandler.setCustomData(null);

		// Retrieves the context created by the init task rather than creating one.
		HttpStreamingContext httpStreamingContext = HttpStreamingContext.getHttpStreamingContext(runtime);
		try {
			HttpStreamData httpStreamData = httpStreamingContext.getHttpStreamData();
			HttpCaller httpCaller = new HttpCallerImpl(runtime, resultHandler);
			HttpResponseData response = httpStreamData.getLogic().setQuality(httpCaller, videoMediaQuality);
			
			// The quality the logic selected is passed twice to the quality manager, as both of
			// its starting quality arguments.
			int chosenQuality = httpStreamData.getCurrentVideoMediaPlaylist().getMediaQuality();
			if (expectedBitrate > 0) {
				QualityManager qualityManager = new QualityManager(httpStreamingContext.getStreamingLog(), chosenQuality, chosenQuality,
						consecutiveThresholdExceedings, expectedBitrate, downshiftThreshold, upshiftThreshold);
				httpStreamData.setQualityManager(qualityManager);
				runtime.log(10000, "using automatic quality manager: " + qualityManager);
			}

			// "0" only while neither the requested max end time nor end of file has been reached;
			// either condition gives "1", for example end of file alone yields "1".
			runtime.setVariable("endOfStream",
					!httpStreamData.isRequestedMaxEndTimeReached() && !httpStreamData.isEndOfFile() ? "0" : "1");
			// This attribute is set only by an init task whose stream started without an expected
			// failure.
			String remainingSegmentIterationsVariableName = (String)runtime.getAttribute("remainingSegmentIterationsVariableName");
			int remainingIterations = httpStreamData.getRemainingIterations();
			runtime.setVariable(remainingSegmentIterationsVariableName,
					Integer.toString(remainingIterations));

			if (runtime.getLogLevel() <= 10000) {
				runtime.log(10000, "SetQualityTask, chosen video playlist: {0}", httpStreamData.getCurrentVideoMediaPlaylist());
				runtime.log(10000, "current video segment pointer: {0}", httpStreamData.getCurrentVideoSegmentPointer());
				runtime.log(10000, "video segment start pointer: {0}", httpStreamData.getCurrentVideoMediaPlaylist().getSegmentStartPointer());
				runtime.log(10000, "video segments played: {0}", httpStreamData.getNumIterationsDone());
				runtime.log(10000, "video remaining segments: {0}", httpStreamData.getRemainingIterations());
				runtime.log(10000, "variable {0} = {1}", new Object[]{remainingSegmentIterationsVariableName,
						runtime.getVariable(remainingSegmentIterationsVariableName)});
				runtime.log(10000, "variable {0} = {1}", new Object[]{"endOfStream",
						runtime.getVariable("endOfStream")});
				runtime.log(10000, "chosen audio playlist: {0}", httpStreamData.getCurrentAudioMediaPlaylist());
			}

			// Reports one transaction with its byte counts and time to first byte whenever the
			// logic returned a response.
			if (response != null) {
				resultHandler.reportNumTransactions(1);
				resultHandler.reportBytesRead(response.getBytesRead());
				resultHandler.reportBytesWritten(response.getBytesWritten());
				resultHandler.reportTimeToFirstByte(response.getTtfb());
			}

		} catch (HttpStreamingException | ParserException e) {
			runtime.log(40000, "AbstractHttpStreamingSetQualityTask: " + e.toString(), e);
			// Removing the context drops the stream state, so a later task cannot continue from a
			// session that failed here.
			HttpStreamingContext.removeHttpStreamingContext(runtime);
			throw new TaskExecuteException(e.getMessage(), e);
		}
	}

	public String getVideoMediaQuality() { return videoMediaQuality; }

	public void setVideoMediaQuality(String videoMediaQuality) {
		this.videoMediaQuality = videoMediaQuality;
	}

	/**
	 * Boxed accessors over primitive fields; the setters unbox, so null is not accepted.
	 */
	public Integer getExpectedBitrate() { return expectedBitrate; }

	public void setExpectedBitrate(Integer expectedBitrate) { this.expectedBitrate = expectedBitrate; }

	public Integer getDownshiftThreshold() { return downshiftThreshold; }

	public void setDownshiftThreshold(Integer downshiftThreshold) { this.downshiftThreshold = downshiftThreshold; }

	public Integer getUpshiftThreshold() { return upshiftThreshold; }

	public void setUpshiftThreshold(Integer upshiftThreshold) { this.upshiftThreshold = upshiftThreshold; }

	public Integer getConsecutiveThresholdExceedings() { return consecutiveThresholdExceedings; }

	public void setConsecutiveThresholdExceedings(Integer consecutiveThresholdExceedings) {
		this.consecutiveThresholdExceedings = consecutiveThresholdExceedings;
	}
}
