/*
 * Creates, once per runtime, the HttpStreamingReporter that writes segment results to a CSV file.
 * execute looks up the reporter stored in the runtime. Only when none is found does it parse the
 * media quality list, build a reporter on csvFilePath with the time slot interval, and store it.
 * The media segment task finds that reporter through the same runtime lookup. A static lock makes
 * the lookup and the store a single step across all instances of this task.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.task.api.Task;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.api.TaskRuntime;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HttpStreamingReportTask implements Task {
	/**
	 * The lock is static, so it is shared by every instance; it is held from the lookup through
	 * the store.
	 */
	private static final Lock HTTP_STREAMING_REPORTER_LOCK = new ReentrantLock();

    private String csvFilePath;
    private int timeSlotInterval;
    private String mediaQualities;

	@Override
	public void execute(TaskRuntime runtime, TaskResultHandler resultHandler) throws TaskExecuteException {
                HTTP_STREAMING_REPORTER_LOCK.lock();
		try {
			HttpStreamingReporter httpStreamingReporter = HttpStreamingReporter.getHttpStreamingReporter(runtime);
			if (httpStreamingReporter == null) {
				int[] mediaQualityVals = parseMediaQualities(mediaQualities);
                File csvFile = new File(csvFilePath);
                // For an existing file only a level-40000 message is logged; the reporter is
                // created on the same path regardless.
                if (csvFile.exists()) {
					runtime.log(40000, "HTTP Streaming report: old file existed and is now overwritten: " + csvFilePath);
				}
                
				httpStreamingReporter = new HttpStreamingReporter(csvFile, timeSlotInterval, mediaQualityVals);
				HttpStreamingReporter.storeHttpStreamingReporter(runtime, httpStreamingReporter);
			}
		}
		catch (IOException e) {
		    // An IOException while creating the reporter becomes a TaskExecuteException; the
		    // finally block releases the lock on every path.
		    throw new TaskExecuteException("failed to initialize CSV file: " + e.getMessage(), e);
		}
		finally {
                    HTTP_STREAMING_REPORTER_LOCK.unlock();
                }
	}

    public String getCsvFilePath() {
        return csvFilePath;
    }

    public void setCsvFilePath(String csvFilePath) {
        this.csvFilePath = csvFilePath;
    }

    public Integer getTimeSlotInterval() {
        return timeSlotInterval;
    }

    public void setTimeSlotInterval(Integer timeSlotInterval) {
        this.timeSlotInterval = timeSlotInterval;
    }

    public String getMediaQualities() {
        return mediaQualities;
    }

    public void setMediaQualities(String mediaQualities) {
        this.mediaQualities = mediaQualities;
    }
    
    /**
     * Parses a comma-separated list of integers and ignores whitespace around commas and at both
     * ends. For example, " 400, 800 ,1200 " gives [400, 800, 1200], and a blank string gives an
     * empty array. Any entry that is not an integer fails the whole list: "400,,800" produces an
     * empty entry, and the parse throws.
     */
    private static int[] parseMediaQualities(String mediaQualities) throws TaskExecuteException {
	       if (mediaQualities.trim().isEmpty()) {
        	return new int[0];
	       }
	       
	       try {
        	String[] strVals = mediaQualities.trim().split("\\s*,\\s*");
        	int[] mediaQualityVals = new int[strVals.length];
        	for (int i = 0; i < strVals.length; i++) {
        	    mediaQualityVals[i] = Integer.parseInt(strVals[i]);
	           }
        	return mediaQualityVals;
	       }
	       catch (NumberFormatException e) {
        	throw new TaskExecuteException("invalid Media Qualities: " + mediaQualities);
	       }
	}
}
