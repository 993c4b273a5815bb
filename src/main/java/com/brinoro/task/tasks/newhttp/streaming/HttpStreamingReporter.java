/*
 * Aggregates HTTP streaming metrics into fixed-length time slots and appends one CSV line per slot
 * to a file. The constructor rewrites the file with a header and starts the first slot at
 * construction time. Each report method first rolls over any elapsed slots, writing and clearing
 * their metrics, and then adds to the current slot; flush writes the current slot on demand. One
 * instance is shared through a runtime attribute, and the report methods and flush are
 * synchronized on it.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.brinoro.http.streaming.logic.HttpStreamingException;
import com.brinoro.task.api.TaskRuntime;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Log file to collect HTTP streaming metrics. Metrics are collected in time slots
 * that are then written to a CSV log file.
 */
final class HttpStreamingReporter {
	
	private static final String HTTP_STREAMING_REPORTER_ATTRIBUTE = "HTTP_STREAMING_REPORTER";
	static HttpStreamingReporter getHttpStreamingReporter(TaskRuntime runtime) {
		return (HttpStreamingReporter)runtime.getRuntimeAttribute(HTTP_STREAMING_REPORTER_ATTRIBUTE);
	}
	static void storeHttpStreamingReporter(TaskRuntime runtime, HttpStreamingReporter httpStreamingReporter) {
		runtime.setRuntimeAttribute(HTTP_STREAMING_REPORTER_ATTRIBUTE,httpStreamingReporter);
	}
    
    private File csvFile; 
    private SimpleDateFormat iso8601;
    private int timeSlotIntervalMillis;
    private int[] mediaQualities;
    private Date timeSlotStart;
    private int upshifts;
    private int downshifts;
    /**
     * Sum of per-segment bit rates, not of bits, so the written average is the mean of those
     * rates.
     */
    private long totalBitRate;
    /**
     * One counter per configured quality in sorted order, plus a last one for unlisted qualities.
     */
    private int[] qualityCounts;
    
    HttpStreamingReporter(File csvFile, int timeSlotInterval, int[] mediaQualities) throws IOException {
        if (timeSlotInterval < 1) {
            throw new HttpStreamingException("invalid time slot interval: " + timeSlotInterval);
        }
        
        this.csvFile = csvFile;
        this.timeSlotIntervalMillis = timeSlotInterval * 1000;
        this.mediaQualities = mediaQualities;
        // Sorts the caller's array in place, since the reference is kept; header columns and
        // counter indexes both follow this order.
        Arrays.sort(this.mediaQualities);
        qualityCounts = new int[mediaQualities.length + 1];
        
        iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        
        // Write CSV file header
        StringBuilder sb = new StringBuilder();
        sb.append("Timestamp,Upshifts,Downshifts,Bitrate (bit/s)");
        for (int mediaQuality : mediaQualities) {
            sb.append(",Segments (");
            sb.append(mediaQuality);
            sb.append(')');
        }
        sb.append(",Segments (other)\n");
        // Files.write replaces existing content, so the file restarts with only the header.
        Files.write(sb, csvFile, Charsets.US_ASCII);
        
        timeSlotStart = new Date();
        clearTimeSlotMetrics();
    }
    
    synchronized void reportSegmentResults(int bits, int readTime, int mediaQuality) throws IOException {
        if (readTime < 0) {
            throw new IllegalArgumentException("invalid: readTime=" + readTime);
        }

        newTimeSlotsIfNeeded();
        
        int mediaQualityIx = mediaQualities.length;
        for (int i = 0; i < mediaQualities.length; i++) {
            if (mediaQuality == mediaQualities[i]) {
                mediaQualityIx = i;
                break;
            }
        }
        
        if (readTime == 0) {
            readTime = 1;
        }
        
        // With readTime in milliseconds this yields bit/s: 2,000,000 bits read in 500 gives
        // 4,000,000. A zero readTime was raised to 1 above to avoid dividing by zero.
        totalBitRate += bits * 1000L / readTime;
        qualityCounts[mediaQualityIx]++;
    }
    
    synchronized void reportMediaQualityUphift() throws IOException {
        newTimeSlotsIfNeeded();
        upshifts++;
    }
    
    synchronized void reportMediaQualityDownshift() throws IOException {
        newTimeSlotsIfNeeded();
        downshifts++;
    }
    
    synchronized void flush() throws IOException {
        long time0 = timeSlotStart.getTime();
        newTimeSlotsIfNeeded();
        // Writes only when no rollover happened, because rolled-over slots were already written.
        // Counters are not cleared here, so the slot keeps accumulating.
        if (timeSlotStart.getTime() == time0) {
            writeTimeSlotMetricsToFile();
        }
    }
    
    private void newTimeSlotsIfNeeded() throws IOException {
        long currentTime = System.currentTimeMillis();
        long timeSlotStartTime = timeSlotStart.getTime();
        // The test is strictly greater, so a slot ends only after more than the interval has
        // passed. With a 60 s interval and 130 s elapsed, the loop writes two lines, the second
        // all zeros, and leaves the start at 120 s.
        while (currentTime > timeSlotStartTime + timeSlotIntervalMillis) {
            writeTimeSlotMetricsToFile();
            clearTimeSlotMetrics();
            timeSlotStartTime += timeSlotIntervalMillis;
            timeSlotStart.setTime(timeSlotStartTime);
        }
    }
    
    private void writeTimeSlotMetricsToFile() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(iso8601.format(timeSlotStart));
        sb.append(',').append(upshifts).append(',').append(downshifts);
        int totalCount = 0;
        for (int qualityCount : qualityCounts) {
            totalCount += qualityCount;
        }
        // A slot with no segments yields 0 instead of dividing by zero.
        int averageBitRate = totalCount > 0 ? (int)(totalBitRate / totalCount) : 0;
        sb.append(',').append(averageBitRate);
        for (int qualityCount : qualityCounts) {
            sb.append(',').append(qualityCount);
        }
        sb.append('\n');
        
        Files.append(sb, csvFile, Charsets.US_ASCII);
    }
    
    private void clearTimeSlotMetrics() {
        upshifts = 0;
        downshifts = 0;
        totalBitRate = 0L;
        for (int i = 0; i < qualityCounts.length; i++) {
            qualityCounts[i] = 0;
        }
    }

}
