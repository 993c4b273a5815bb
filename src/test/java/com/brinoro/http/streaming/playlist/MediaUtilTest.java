/*
 * Checks MediaUtil time-unit conversions, the $Name$ template substitution, the segment duration
 * estimate for a playlist and URL joining. Every conversion case shows truncation toward zero
 * instead of rounding.
 */
package com.brinoro.http.streaming.playlist;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaUtilTest {

	@Test
	public void timeUnitsConvertToMillisAndBackTruncating() {
		assertEquals(2000, MediaUtil.timeUnitsToMillis(180000, 90000));
		// 3003 units at 90000 per second is 33.37 ms, cut to 33.
		assertEquals(33, MediaUtil.timeUnitsToMillis(3003, 90000));
		assertEquals(180000, MediaUtil.millisToTimeUnits(2000, 90000));
		// 1 ms at 10 units per second is 0.01 units, cut to 0.
		assertEquals(0, MediaUtil.millisToTimeUnits(1, 10));
		// 1000000000 / 90000 is 11111.1 ns, cut to 11111.
		assertEquals(11111, MediaUtil.oneTimeUnitInNanosecs(90000));
	}

	@Test
	public void templateMarkersAreReplacedWithTheirFormats() {
		// %05d pads the number to 00007; Bandwidth is given but has no marker in the template, so
		// it is ignored.
		assertEquals("v/hd/00007_1500.m4s", MediaUtil.substitute("v/$RepresentationID$/$Number%05d$_$Time$.m4s",
				new String[] { "RepresentationID", "Number", "Time", "Bandwidth" }, new Object[] { "hd", 7, 1500L, 900 }));
		// A marker without a closing dollar sign is left as written.
		assertEquals("a/$Number.m4s", MediaUtil.substitute("a/$Number.m4s", "Number", 3));
		assertEquals("a/1.m4s", MediaUtil.substitute("a/1.m4s", "Number", 3));
	}

	@Test
	public void segmentDurationEstimateFallsBackToTheAverage() {
		MasterPlaylist master = new MasterPlaylist(MediaType.HLS);
		MediaPlaylist playlist = new MediaPlaylist(MediaType.HLS, TrackType.VIDEO);
		master.addMediaPlaylist(playlist);
		for (long millis : new long[] { 2000, 4000 }) {
			MediaSegment segment = new MediaSegment();
			playlist.addSegment(segment);
			segment.setDurationMillis(millis);
		}
		// With no target duration the estimate is the mean of 2000 and 4000 ms.
		assertEquals(3000, MediaUtil.getSegmentDurationMsEstimate(playlist));
		playlist.setTargetDurationMillis(6000);
		// A target duration, once set, takes precedence over the mean.
		assertEquals(6000, MediaUtil.getSegmentDurationMsEstimate(playlist));
		// A path starting with a slash replaces the whole path of the base URL.
		assertEquals("http://127.0.0.1/x/s.ts", MediaUtil.combineURLs("http://127.0.0.1/tv/low", "/x/s.ts"));
	}
}
