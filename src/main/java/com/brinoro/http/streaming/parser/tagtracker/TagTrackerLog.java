package com.brinoro.http.streaming.parser.tagtracker;

/**
 * Trace output of the tag tracker network. Off until LineMapper.initialize turns it on.
 */
public class TagTrackerLog
{
	private static volatile boolean doTraceLogging = false;

	public static boolean isDoTraceLogging()
	{
		return doTraceLogging;
	}

	public static void setDoTraceLogging(boolean aDoTraceLogging)
	{
		doTraceLogging = aDoTraceLogging;
	}

	public static void trace(String message)
	{
		System.out.println("TagTracker: " + message);
	}
}
