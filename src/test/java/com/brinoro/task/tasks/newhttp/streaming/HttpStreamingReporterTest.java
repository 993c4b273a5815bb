/*
 * Checks the CSV written by HttpStreamingReporter: one header, then one row per elapsed time slot
 * with upshift and downshift counts, mean bitrate and per-quality segment counts. It also checks
 * that a slot length under one second is rejected.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinoro.http.streaming.logic.HttpStreamingException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpStreamingReporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachElapsedSlotIsWrittenWithTheMeanBitrateAndCounts() throws Exception {
		File csv = folder.newFile();
		// One-second slots; the qualities appear ascending in the header, followed by a column for
		// any other quality.
		HttpStreamingReporter reporter = new HttpStreamingReporter(csv, 1, new int[] { 1500, 500 });
		// 2000000 bits in 500 ms at quality 500 is 4000000 bit/s.
		reporter.reportSegmentResults(2000000, 500, 500);
		// Quality 7 is not listed, so it counts under other; the asserted mean of 2500000 implies
		// 1000000 bit/s for this zero-millisecond segment.
		reporter.reportSegmentResults(1000, 0, 7);
		reporter.reportMediaQualityDownshift();
		// After 2.1 s two slots have elapsed, and the upshift lands in the third, unfinished slot,
		// which is not written.
		Thread.sleep(2100);
		reporter.reportMediaQualityUphift();

		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(3, lines.size());
		assertEquals("Timestamp,Upshifts,Downshifts,Bitrate (bit/s),Segments (500),Segments (1500),Segments (other)", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).endsWith(",0,1,2500000,1,0,1"));
		// A slot with no reports is still written, with all counts zero.
		assertTrue(lines.get(2), lines.get(2).endsWith(",0,0,0,0,0,0"));
	}

	@Test(expected = HttpStreamingException.class)
	public void timeSlotsMustLastASecond() throws Exception {
		// A slot length of zero seconds throws HttpStreamingException from the constructor.
		new HttpStreamingReporter(folder.newFile(), 0, new int[0]);
	}
}
