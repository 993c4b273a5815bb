/*
 * Runs one iteration of a streaming loop. It requests the current segments and publishes the
 * outcome as runtime variables and result-handler figures. execute takes the HttpStreamingContext
 * kept in the runtime and asks the stream data's media-type logic to request segments through an
 * HttpCaller bound to this runtime and result handler. Video read times are fed to the optional
 * reporter and quality manager, which may trigger a quality switch. When autoRestart is set and
 * the end of the file is reached, the stream data is reset. Any failure is turned into a
 * TaskExecuteException after the context has been removed from the runtime.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.logic.HttpCaller;
import com.brinoro.http.streaming.logic.HttpResponseData;
import com.brinoro.http.streaming.logic.HttpStreamData;
import com.brinoro.http.streaming.logic.HttpStreamingException;
import com.brinoro.http.streaming.logic.MediaTypeLogic;
import com.brinoro.http.streaming.logic.QualityManager;
import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.SegmentPointer;
import com.brinoro.task.api.Task;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.api.TaskRuntime;

import java.io.IOException;
import java.util.List;

public class HttpStreamingMediaSegmentTask implements Task{
	/**
	 * Names the runtime variable that receives the current segment's slack time. execute sets it
	 * to "0" before anything else, so a failure before the export leaves "0" in it.
	 */
	private String playTimeSlackVariable = "playTimeSlack";
	/**
	 * While this is empty, the video load time is neither exported nor logged; any non-empty name
	 * turns on both.
	 */
	private String videoLoadTimeVariable = "";
        /**
         * When true, reaching the end of the file without reaching the requested max end time
         * resets the stream data instead of ending the stream.
         */
        private boolean autoRestart;
	@Override
	public void execute(TaskRuntime runtime, TaskResultHandler resultHandler) throws TaskExecuteException {
		// Clears any byte and custom data on the handler before this iteration's figures are
		// reported.
		resultHandler.setByteData(null);
		resultHandler.setCustomData(null);
		runtime.setVariable(playTimeSlackVariable, "0");
		// The context is looked up in the runtime. It is removed from the runtime again only if
		// this execute fails.
		HttpStreamingContext streamingContext = HttpStreamingContext.getHttpStreamingContext(runtime);
		// Failures are collected here and thrown only after the try block, so that the context can
		// be removed first.
		TaskExecuteException pendingException = null;
		try {
			HttpStreamData httpStreamData = streamingContext.getHttpStreamData();

			HttpCaller httpCaller = new HttpCallerImpl(runtime, resultHandler);
			MediaTypeLogic logic = httpStreamData.getLogic();
			// responses can be null; each later use checks for this before reading it.
			HttpCaller.SegmentResponses responses = logic.requestCurrentSegments(httpCaller);

			// stream ends when the requested max end time or the end of file is reached
			boolean endOfStream = httpStreamData.isRequestedMaxEndTimeReached() || httpStreamData.isEndOfFile();

                        // handle quality manager stuff
                        HttpStreamingReporter httpStreamingReporter = HttpStreamingReporter.getHttpStreamingReporter(runtime);
                        // When qualityManager is null, no segment feedback is given and no quality
                        // change is considered.
                        QualityManager qualityManager = httpStreamData.getQualityManager();
                        // This is the sum of the video read times for this iteration; it is
                        // exported and logged as milliseconds.
                        long videoSegmentsLoadTime = 0;
                        // At end of stream no segment results are passed to the reporter or the
                        // quality manager.
                        if (!endOfStream && responses != null) {
                            for (HttpResponseData videoResponse : responses.getVideoResponses()) {
                                // The read time is the call's stop time minus its start time, cast
                                // to int. For example, start 1000 and stop 1450 give 450, which is
                                // added to the total and reported with the segment's bits and
                                // quality.
                                int readTime = (int)(videoResponse.getCallStopTime() - videoResponse.getCallStartTime());
                                videoSegmentsLoadTime += readTime;
                                if (httpStreamingReporter != null) {
                                    httpStreamingReporter.reportSegmentResults(videoResponse.getBits(), readTime, videoResponse.getMediaQuality());
                                }
                                if (qualityManager != null) {
                                    qualityManager.reportSegmentResult(videoResponse.getBits(), readTime);
                                }
                            }
                        }

			// This value is overwritten with "0" if the auto restart below fires.
			runtime.setVariable("endOfStream", endOfStream ? "1" : "0");
                        if (!videoLoadTimeVariable.isEmpty()) {
                            runtime.setVariable(videoLoadTimeVariable, String.valueOf(videoSegmentsLoadTime));
                        }

			// export variable with the number of remaining segment iterations
			String remainingIterationsVariableName = (String) runtime.getAttribute("remainingSegmentIterationsVariableName");
			// Read before any restart; the restart branch reads it again after reset and
			// re-exports it.
			int remainingIterations = httpStreamData.getRemainingIterations();
			runtime.setVariable(remainingIterationsVariableName, Integer.toString(remainingIterations));

			// export play-time slack
			runtime.setVariable(playTimeSlackVariable, String.valueOf(httpStreamData.getCurrentSegmentSlackTime()));

			// The detail block runs only when the runtime log level is at most 10000, the level
			// every line inside is logged at. Otherwise the playlist and segment lookups are
			// skipped.
			if (runtime.getLogLevel() <= 10000) {
				MediaPlaylist videoMediaPlaylist = httpStreamData.getCurrentVideoMediaPlaylist();
				SegmentPointer videoSegmentPointer = httpStreamData.getCurrentVideoSegmentPointer();
				// Resolves the current video segment from its pointer; its URL, times and duration
				// are logged below.
				MediaSegment videoSegment = videoMediaPlaylist.getMediaSegment(videoSegmentPointer);
				runtime.log(10000,"MediaSegmentTask: URL={0}", videoSegment.getMediaSegmentUrl());
				runtime.log(10000,"segment pointer: {0}", videoSegmentPointer);
				runtime.log(10000,"last pointer: {0}", logic.createPointer(videoMediaPlaylist.getLastMediaSegment()));
				runtime.log(10000,"segments loaded in: {0} [ms]", videoSegmentsLoadTime);
				runtime.log(10000,"play time: {0}, slack: {1}", new Object[]{videoSegment.getDurationMillis(), httpStreamData.getCurrentSegmentSlackTime()});
				runtime.log(10000,"stream type: {0}", videoMediaPlaylist.getStreamType().getDescription());
				runtime.log(10000,"playlist load time: {0}", videoMediaPlaylist.getLiveStreamMediaPlaylistLoadTime());
				runtime.log(10000,"segment quality: {0}", videoMediaPlaylist.getMediaQuality());
				runtime.log(10000,"segments left (excluding this):  {0}", remainingIterations );
				runtime.log(10000,"time scale: {0} (time units per second)", videoSegment.getTimeScale());
				runtime.log(10000,"time unit: {0} ns", videoSegment.getTimeUnitNanosecs());
				runtime.log(10000,"video segment start time: {0} [time units], {1} [ms] from start of manifest)", new Object[]{videoSegment.getStartTime(), videoSegment.getStartTimeMillis()});
				runtime.log(10000,"video segment end time: {0} [ms] from start of manifest", videoSegment.getEndTimeMillis());
				// A max running time of -1 is shown as "not set".
				runtime.log(10000,"max running time: {0} (reached={1})", new Object[]{httpStreamData.getVideoMaxRunningTime() == -1 ? "not set" : httpStreamData.getVideoMaxRunningTime(),
						httpStreamData.isRequestedMaxEndTimeReached()});
				runtime.log(10000,"stream elapsed time: {0} [ms]", System.currentTimeMillis() - httpStreamData.getRunningStartTime());
				runtime.log(10000,"segment play time: {0} [ms]", videoSegment.getDurationMillis());
				runtime.log(10000,"end of file: {0}", httpStreamData.isEndOfFile());
				runtime.log(10000,"variable {0}={1}", new Object[]{remainingIterationsVariableName, runtime.getVariable(remainingIterationsVariableName)});
				runtime.log(10000,"variable {0}={1}", new Object[]{"endOfStream", runtime.getVariable("endOfStream")});
                                if (!videoLoadTimeVariable.isEmpty()) {
                                    runtime.log(10000,"variable {0}={1} (video segments load time)", new Object[]{videoLoadTimeVariable, videoSegmentsLoadTime});
                                }
				MediaPlaylist audioPlaylist = httpStreamData.getCurrentAudioMediaPlaylist();
				runtime.log(10000,"has audio: {0}", audioPlaylist != null);
			}

			// report transactions, bytes and time to first byte
			if (responses != null) {
				// These counters sum the manifest refresh, audio and video responses into a single
				// set of result figures.
				int noOfTransactions = 0;
				long ttfb = 0;
				long bytesRead = 0;
				long bytesWritten = 0;

				// A manifest refresh counts as a transaction and adds its bytes, but it never
				// supplies the time to first byte.
				if (responses.getRefreshManifestresponse() != null) {
					HttpResponseData response = responses.getRefreshManifestresponse();
					noOfTransactions++;
					bytesRead += response.getBytesRead();
					bytesWritten += response.getBytesWritten();
				}

				List<HttpResponseData> audioResponses = responses.getAudioResponses();
				if (audioResponses != null && audioResponses.size()>0) {
					// When audio responses exist, the time to first byte comes from the first of
					// them.
					HttpResponseData firstResponse = audioResponses.get(0);
					ttfb = firstResponse.getTtfb();
					for (HttpResponseData response : audioResponses) {
						noOfTransactions++;
						bytesRead += response.getBytesRead();
						bytesWritten += response.getBytesWritten();
					}
				}
				List<HttpResponseData> videoResponses = responses.getVideoResponses();
				if (videoResponses != null && videoResponses.size()>0) {
					// The video time to first byte is used only while ttfb is still 0. For
					// example, if there are no audio responses, or the first audio ttfb is 0, the
					// first video response supplies it.
					if (ttfb == 0) {
					    HttpResponseData firstResponse = videoResponses.get(0);
					    ttfb = firstResponse.getTtfb();
					}
					for (HttpResponseData response : videoResponses) {
						noOfTransactions++;
						bytesRead += response.getBytesRead();
						bytesWritten += response.getBytesWritten();
					}
				}
				// An empty response set still reports zero transactions, bytes and ttfb.
				resultHandler.reportNumTransactions(noOfTransactions);
				resultHandler.reportBytesRead(bytesRead);
				resultHandler.reportBytesWritten(bytesWritten);
				resultHandler.reportTimeToFirstByte(ttfb);
			}

                        // handle quality change
                        Integer recommendedNewQuality = null;
                        // A quality change is considered only before the end of stream and only
                        // when a quality manager exists.
                        if (!endOfStream && qualityManager != null) {
                            recommendedNewQuality = qualityManager.recommendNewQuality(httpStreamData.getMasterPlaylist());
                        }
                        if (recommendedNewQuality != null) {
                            // A recommendation above the current quality counts as an upshift;
                            // every other value takes the downshift branch.
                            if (recommendedNewQuality > qualityManager.getCurrentQuality()) {
                                if (httpStreamingReporter != null) {
                                    httpStreamingReporter.reportMediaQualityUphift();
                                }
                                runtime.log("quality upshift from " +  qualityManager.getCurrentQuality() + " to " + recommendedNewQuality);
                            } else {
                                if (httpStreamingReporter != null) {
                                    httpStreamingReporter.reportMediaQualityDownshift();
                                }
                                runtime.log("quality downshift from " +  qualityManager.getCurrentQuality() + " to " + recommendedNewQuality);
                            }
                            // The new quality is passed as a string. The manager is then updated
                            // from the quality of the current video playlist after the switch, not
                            // from the recommendation itself.
                            httpStreamData.getLogic().setQuality(httpCaller, String.valueOf(recommendedNewQuality) );
                            int chosenQuality = httpStreamData.getCurrentVideoMediaPlaylist().getMediaQuality();
                            qualityManager.updateCurrentQuality(chosenQuality);
                        }

			// restart automatically
                        boolean wasRestarted = false;
			// Only the end of the file triggers a restart; once the max end time is reached, the
			// stream still ends. For example, at the end of the file with the max end time not
			// reached, reset runs, endOfStream becomes "0" and the remaining iterations are
			// re-exported.
			if (autoRestart && endOfStream && !httpStreamData.isRequestedMaxEndTimeReached()) {
                                wasRestarted = true;
				httpStreamData.reset();
				endOfStream = false;
				runtime.setVariable("endOfStream", "0");
				runtime.setVariable(remainingIterationsVariableName, Integer.toString(httpStreamData.getRemainingIterations()));
				runtime.log(10000,"End of stream reached - automatic restart! remaining iterations = {0}", httpStreamData.getRemainingIterations());
			}

			// No responses while the stream continues is logged at level 40000. After a restart
			// only a short message is written; otherwise the current segment URL, pointer and
			// variables are included.
			if (responses == null && !endOfStream) {
                                if (wasRestarted) {
    				    runtime.log(40000, "No HTTP response before end of stream - restarted!");
                                } else {
                                    MediaPlaylist videoMediaPlaylist = httpStreamData.getCurrentVideoMediaPlaylist();
                                    SegmentPointer videoSegmentPointer = httpStreamData.getCurrentVideoSegmentPointer();
                                    MediaSegment videoSegment = videoMediaPlaylist.getMediaSegment(videoSegmentPointer);
                                    runtime.log(40000, "No HTTP response before end of stream: URL={0}, segment pointer: {1}, segments left (excluding this): {2}, variable {3}={4}, variable {5}={6}",
					new Object[]{videoSegment.getMediaSegmentUrl(), videoSegmentPointer, remainingIterations, remainingIterationsVariableName, runtime.getVariable(remainingIterationsVariableName), "endOfStream", runtime.getVariable("endOfStream")});
                                }
			}
		}
		catch (HttpStreamingException e) {
			// A TaskExecuteException carried as the cause is rethrown unchanged; any other cause
			// is wrapped with a "streaming error" message.
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof TaskExecuteException)
				pendingException = (TaskExecuteException) cause;
			else
				pendingException = new TaskExecuteException("streaming error: " + e.getMessage(), e);
		}
		catch (IOException e) {
			pendingException = new TaskExecuteException("I/O Error: " + e.getMessage(), e);
		}
		catch (ParserException e) {
			pendingException = new TaskExecuteException(e.getMessage(), e);
		}
		catch (RuntimeException e) {
			// Runtime exceptions use toString for the message, so the exception's class name
			// appears in it.
			pendingException = new TaskExecuteException(e.toString(), e);
		}

		// Before throwing, the failed stream's context is removed, so the runtime no longer holds
		// it.
		if (pendingException != null) {
			HttpStreamingContext.removeHttpStreamingContext(runtime);
			throw pendingException;
		}
	}

	/**
	 * Property accessors for the slack variable name; the bean metadata registers this property
	 * under the same name.
	 */
	public String getPlayTimeSlackVariable() {
		return playTimeSlackVariable;
	}

	public void setPlayTimeSlackVariable(String playTimeSlackVariable) {
		this.playTimeSlackVariable = playTimeSlackVariable;
	}

    /**
     * Property accessors for the load-time variable name; an empty value disables both the export
     * and its log line.
     */
    public String getVideoLoadTimeVariable() {
        return videoLoadTimeVariable;
    }

    public void setVideoLoadTimeVariable(String videoLoadTimeVariable) {
        this.videoLoadTimeVariable = videoLoadTimeVariable;
    }

    /**
     * The property is exposed as Boolean but stored in a primitive boolean field, so its default
     * is false.
     */
    public Boolean getAutoRestart() {
        return autoRestart;
    }

    public void setAutoRestart(Boolean autoRestart) {
        this.autoRestart = autoRestart;
    }
}
