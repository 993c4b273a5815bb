/*
 * Runs each streaming format end to end through Play.run, which builds a StreamingSequence from a
 * format, a manifest URL and property=value settings, captures everything it prints and returns
 * the exit code, the output and the runtime. Each test fills a LocalServer with manifests and
 * segment bodies, then checks the order of the requests the server saw, the per-task lines that
 * the sequence prints after every task execution, and user variables left in the runtime such as
 * endOfStream. Play.run replaces System.out for the whole JVM during a run, so these tests rely on
 * running one at a time.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import static com.brinoro.task.tasks.newhttp.streaming.Play.bytes;
import static com.brinoro.task.tasks.newhttp.streaming.Play.figure;
import static com.brinoro.task.tasks.newhttp.streaming.Play.mediaPlaylist;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinoro.http.streaming.parser.hds.f4m.BootstrapBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the streaming tasks, each run the way a user starts it: the host stand-in runs the
 * sequence against a local server.
 */
public class StreamingJobsTest {

	/**
	 * The variants are listed low, high, mid on purpose: the assertion on the printed list expects
	 * them in ascending bandwidth and labelled low, medium, high, so labels must come from rank
	 * and not from the playlist file names.
	 */
	private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nlow.m3u8\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=3000000\nhigh.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1500000\nmid.m3u8\n";

	/**
	 * Gives the CSV report test a fresh directory for report.csv and bad.csv, removed after each
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The byte ranges trace as follows: 100@0 gives bytes 0-99, 50@100 gives 100-149, and 30
	 * without an offset continues where the previous range of the same file ended, 150 to 150+30-1
	 * = 179; h1.ts is served with exactly 180 bytes to cover them.
	 */
	@Test
	public void hlsPlaysTheChosenQualityOnceInOrder() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/hls/master.m3u8", MASTER).put("/hls/h0.ts", bytes(1000)).put("/hls/h1.ts", bytes(180))
					.put("/hls/high.m3u8", mediaPlaylist(7, "0.05", true, "h0.ts", "#EXT-X-BYTERANGE:100@0\nh1.ts", "#EXT-X-BYTERANGE:50@100\nh1.ts",
							"#EXT-X-BYTERANGE:30\nh1.ts"));

			// videoMediaQuality=high must select the 3000000 variant, the largest of the three.
			Play play = Play.run("hls", server.url("/hls/master.m3u8"), "videoMediaQuality=high");

			assertEquals(0, play.exitCode);
			// The whole output is the assertion message, so a failure shows everything the
			// sequence printed.
			assertTrue(play.output, play.output.contains("500000 (low)\n1500000 (medium)\n3000000 (high)\n"));
			assertEquals(asList("/hls/master.m3u8", "/hls/high.m3u8", "/hls/h0.ts",
					"/hls/h1.ts Range=bytes=0-99", "/hls/h1.ts Range=bytes=100-149", "/hls/h1.ts Range=bytes=150-179"), server.requests);
			List<String> segments = play.lines("HttpStreamingMediaSegmentTask");
			// One segment task line for each of the four playlist entries: no iterations setting
			// is given, so the loop bound is the remaining count, and the ended playlist sets
			// endOfStream to 1 after the last entry.
			assertEquals(4, segments.size());
			// Four entries with one played leaves remainingSegmentIterations=3 on the first line.
			assertTrue(segments.get(0), segments.get(0).contains("transactions=1,") && segments.get(0).contains("remainingSegmentIterations=3,"));
			// h0.ts has a 1000-byte body, so bytesRead above 1000 means the response headers are
			// counted too; bytesWritten above 0 means the request itself is counted.
			assertTrue(segments.get(0), figure(segments.get(0), "bytesRead") > 1000 && figure(segments.get(0), "bytesWritten") > 0);
			// Init reports a single transaction even though two playlists are requested before the
			// first segment.
			assertTrue(play.lines("HttpStreamingHlsInitTask").get(0).contains("transactions=1,"));
			assertEquals("1", play.variable("endOfStream"));
			assertEquals("0", play.variable("remainingSegmentIterations"));
			// The sequence sleeps this variable's value in ms after each segment; at the end it is
			// expected to be 0.
			assertEquals("0", play.variable("playtimeSlack"));
		}
	}

	/**
	 * Video segments last 50/1000 = 0.05 s, so a 0.15 s presentation has three, numbered from
	 * startNumber 1 and padded by %02d; v2 is the higher of the two video bandwidths. Audio
	 * segments last 75 ms and, with no startNumber, are expected from a_0: a_0 covers 0-75 ms and
	 * a_1 75-150 ms, so video 0-50 needs a_0, 50-100 needs both and 100-150 needs a_1, yet each
	 * audio file is fetched only once.
	 */
	@Test
	public void dashLoadsTheAudioThatOverlapsEachVideoSegment() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/dash/a.mpd", "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" mediaPresentationDuration=\"PT0.15S\"><Period>"
					+ "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate timescale=\"1000\" duration=\"50\" startNumber=\"1\" media=\"v_$RepresentationID$_$Number%02d$.m4s\"/>"
					+ "<Representation id=\"v1\" bandwidth=\"400000\"/><Representation id=\"v2\" bandwidth=\"900000\"/></AdaptationSet>"
					+ "<AdaptationSet mimeType=\"audio/mp4\"><SegmentTemplate timescale=\"1000\" duration=\"75\" media=\"a_$Number$.m4s\"/>"
					+ "<Representation id=\"a\" bandwidth=\"64000\"/></AdaptationSet></Period></MPD>");
			for (String segment : asList("v_v2_01", "v_v2_02", "v_v2_03", "a_0", "a_1")) {
				server.put("/dash/" + segment + ".m4s", bytes(300));
			}

			Play play = Play.run("dash", server.url("/dash/a.mpd"), "videoMediaQuality=high");

			assertEquals(0, play.exitCode);
			// Video and audio requests are compared separately by path prefix, so only the order
			// within each kind is fixed.
			assertEquals(asList("/dash/v_v2_01.m4s", "/dash/v_v2_02.m4s", "/dash/v_v2_03.m4s"), server.requests("/dash/v"));
			assertEquals(asList("/dash/a_0.m4s", "/dash/a_1.m4s"), server.requests("/dash/a_"));
			// The first segment task fetches v_v2_01 and a_0, hence two transactions.
			assertTrue(play.lines("HttpStreamingMediaSegmentTask").get(0).contains("transactions=2,"));
			assertEquals("1", play.variable("endOfStream"));
		}
	}

	/**
	 * Video chunks carry only durations, so start times accumulate 0, 500000, 1000000; audio
	 * chunks give their start times directly in t. {bitrate} and {start time} in each Url template
	 * are replaced by the chosen level and the chunk's start.
	 */
	@Test
	public void hssPlaysVideoAndAudioChunksFromTheUrlTemplates() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/v.ism/Manifest", "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"1500000\">"
					+ "<StreamIndex Type=\"video\" Chunks=\"3\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
					+ "<QualityLevel Bitrate=\"300000\"/><QualityLevel Bitrate=\"600000\"/><c d=\"500000\"/><c d=\"500000\"/><c d=\"500000\"/></StreamIndex>"
					+ "<StreamIndex Type=\"audio\" Chunks=\"2\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">"
					+ "<QualityLevel Bitrate=\"64000\"/><c t=\"0\"/><c t=\"750000\"/></StreamIndex></SmoothStreamingMedia>");
			// Each entry completes a path beginning "/v.ism/QualityLevels(", for example
			// /v.ism/QualityLevels(300000)/Fragments(video=0).
			for (String fragment : asList("300000)/Fragments(video=0)", "300000)/Fragments(video=500000)",
					"300000)/Fragments(video=1000000)", "64000)/Fragments(audio=0)", "64000)/Fragments(audio=750000)")) {
				server.put("/v.ism/QualityLevels(" + fragment, bytes(200));
			}

			// low must select Bitrate 300000 of the two video levels.
			Play play = Play.run("hss", server.url("/v.ism/Manifest"), "videoMediaQuality=low");

			assertEquals(0, play.exitCode);
			assertEquals(asList("/v.ism/QualityLevels(300000)/Fragments(video=0)", "/v.ism/QualityLevels(300000)/Fragments(video=500000)",
					"/v.ism/QualityLevels(300000)/Fragments(video=1000000)"), server.requests("/v.ism/QualityLevels(3"));
			// The prefix "(6" would also match the unused 600000 video level, so this list also
			// shows that level was never requested.
			assertEquals(asList("/v.ism/QualityLevels(64000)/Fragments(audio=0)", "/v.ism/QualityLevels(64000)/Fragments(audio=750000)"),
					server.requests("/v.ism/QualityLevels(6"));
			assertEquals("1", play.variable("endOfStream"));

			// a stream without chunks is left out
			server.put("/v.ism/Manifest2", "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\"><StreamIndex Type=\"video\" Chunks=\"1\" "
					+ "Url=\"QualityLevels({bitrate})/Fragments(video={start time})\"><QualityLevel Bitrate=\"300000\"/><c d=\"500000\"/></StreamIndex>"
					+ "<StreamIndex Type=\"audio\" Chunks=\"0\" Url=\"a/{start time}\"><QualityLevel Bitrate=\"64000\"/></StreamIndex></SmoothStreamingMedia>");
			// Cleared so the second run's request list starts empty.
			server.requests.clear();
			// No videoMediaQuality is given here, so the BeanInfo default applies; with one video
			// level that still picks 300000, and the audio stream with Chunks="0" must produce no
			// request.
			assertEquals(0, Play.run("hss", server.url("/v.ism/Manifest2")).exitCode);
			assertEquals(asList("/v.ism/Manifest2", "/v.ism/QualityLevels(300000)/Fragments(video=0)"), server.requests);
		}
	}

	/**
	 * The set manifest points to stream/v.f4m; the test expects the bootstrap at /hds/boot.abst
	 * while fragment names from the media url v_ resolve under /hds/stream/, giving v_Seg1-Frag1
	 * to v_Seg1-Frag3.
	 */
	@Test
	public void hdsLoadsTheStreamManifestAndBootstrapThenTheFragments() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/hds/set.f4m", "<manifest xmlns=\"http://ns.adobe.com/f4m/2.0\"><media href=\"stream/v.f4m\" bitrate=\"800\"/></manifest>")
					.put("/hds/stream/v.f4m", "<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\"><bootstrapInfo id=\"b\" url=\"boot.abst\"/>"
							+ "<media url=\"v_\" bootstrapInfoId=\"b\"/></manifest>")
					.put("/hds/boot.abst", BootstrapBox.abst(new long[][] { { 1, 3 } }, new long[][] { { 1, 0, 50 }, { 3, 100, 50 } }));
			for (int fragment = 1; fragment <= 3; fragment++) {
				server.put("/hds/stream/v_Seg1-Frag" + fragment, bytes(200));
			}

			Play play = Play.run("hds", server.url("/hds/set.f4m"));

			assertEquals(0, play.exitCode);
			assertEquals(asList("/hds/set.f4m", "/hds/stream/v.f4m", "/hds/boot.abst", "/hds/stream/v_Seg1-Frag1",
					"/hds/stream/v_Seg1-Frag2", "/hds/stream/v_Seg1-Frag3"), server.requests);
			assertEquals("1", play.variable("endOfStream"));
		}
	}

	@Test
	public void liveHlsIsReloadedNearItsEndUntilItEnds() throws Exception {
		AtomicInteger loads = new AtomicInteger();
		try (LocalServer server = new LocalServer()) {
			// Each load of media.m3u8 returns a window two segments further on: load 0 gives s0-s3
			// with media sequence 0, load 1 gives s2-s5 with sequence 2, load 2 gives s4-s7 with
			// sequence 4 and the end tag.
			server.put("/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nmedia.m3u8\n").put("/live/media.m3u8", () -> {
				int first = 2 * loads.getAndIncrement();
				return mediaPlaylist(first, "0.05", first == 4, "s" + first + ".ts", "s" + (first + 1) + ".ts", "s" + (first + 2) + ".ts",
						"s" + (first + 3) + ".ts").getBytes(StandardCharsets.UTF_8);
			});
			for (int i = 0; i < 8; i++) {
				server.put("/live/s" + i + ".ts", bytes(100));
			}

			Play play = Play.run("hls", server.url("/live/master.m3u8"));

			assertEquals(0, play.exitCode);
			// Playing starts at s1, not s0, and the playlist is reloaded when one unplayed segment
			// is left in the window: after s2 (only s3 left), after s4 (only s5 left); the media
			// sequence lets play continue at s3 and s5 in the new windows.
			assertEquals(asList("/live/master.m3u8", "/live/media.m3u8", "/live/s1.ts", "/live/s2.ts", "/live/media.m3u8", "/live/s3.ts",
					"/live/s4.ts", "/live/media.m3u8", "/live/s5.ts", "/live/s6.ts", "/live/s7.ts"), server.requests);
			// A playlist without an end tag yields 10000 remaining iterations, counted down by
			// each segment; the loop stops only because endOfStream becomes 1 after s7.
			assertTrue(play.lines("HttpStreamingHlsSetQualityTask").get(0).contains("remainingSegmentIterations=10000,"));
			assertTrue(play.lines("HttpStreamingMediaSegmentTask").get(0).contains("remainingSegmentIterations=9999,"));
			assertEquals("1", play.variable("endOfStream"));
		}
	}

	@Test
	public void liveManifestIsReloadedBeforeEverySegmentWhenAsked() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nmedia.m3u8\n")
					.put("/live/media.m3u8", mediaPlaylist(0, "0.05", false, "s0.ts", "s1.ts", "s2.ts", "s3.ts"))
					.put("/live/s1.ts", bytes(100)).put("/live/s2.ts", bytes(100));

			// The playlist never ends, so iterations=2 bounds the loop; playing again starts at
			// s1, so s0 and s3 are never served.
			Play play = Play.run("hls", server.url("/live/master.m3u8"), "alwaysReloadLiveManifest=true", "iterations=2");

			assertEquals(0, play.exitCode);
			assertEquals(asList("/live/master.m3u8", "/live/media.m3u8", "/live/media.m3u8", "/live/s1.ts", "/live/media.m3u8", "/live/s2.ts"),
					server.requests);
			// Each segment task reloads the media playlist first, so the second segment task
			// counts the reload and the segment as two transactions.
			assertTrue(play.lines("HttpStreamingMediaSegmentTask").get(1).contains("transactions=2,"));
		}
	}

	@Test
	public void slowSegmentsShiftTheQualityDown() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/abr/master.m3u8", MASTER);
			for (String quality : asList("low", "mid", "high")) {
				server.put("/abr/" + quality + ".m3u8", mediaPlaylist(0, "0.05", true, quality + "/slow/s0.ts", quality + "/slow/s1.ts", quality + "/slow/s2.ts"));
				for (int i = 0; i < 3; i++) {
					server.put("/abr/" + quality + "/slow/s" + i + ".ts", bytes(20000));
				}
			}

			// expectedBitrate is set far below what these 20000-byte segments need.
			Play play = Play.run("hls", server.url("/abr/master.m3u8"), "videoMediaQuality=high", "expectedBitrate=10000");

			assertEquals(0, play.exitCode);
			assertTrue(play.output, play.output.contains("quality downshift from 3000000 to 1500000\n"));
			assertTrue(play.output, play.output.contains("quality downshift from 1500000 to 500000\n"));
			// Each downshift loads the new variant's playlist and continues with the next segment
			// number, s1 then s2, rather than starting that variant from s0.
			assertEquals(asList("/abr/master.m3u8", "/abr/high.m3u8", "/abr/high/slow/s0.ts", "/abr/mid.m3u8", "/abr/mid/slow/s1.ts",
					"/abr/low.m3u8", "/abr/low/slow/s2.ts"), server.requests);
		}
	}

	@Test
	public void reportWritesOneCsvLinePerElapsedTimeSlot() throws Exception {
		File csv = new File(folder.getRoot(), "report.csv");
		try (LocalServer server = new LocalServer()) {
			server.put("/r/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1500000\nmedia.m3u8\n")
					.put("/r/media.m3u8", mediaPlaylist(0, "0.5", true, "s.ts", "s.ts", "s.ts", "s.ts", "s.ts", "s.ts")).put("/r/s.ts", bytes(1000));

			// mediaQualities has a space after the comma and lists the higher one first; the
			// header below expects both trimmed and the columns in ascending order, plus one
			// column for any other bitrate.
			Play play = Play.run("hls", server.url("/r/master.m3u8"), "csvFilePath=" + csv, "timeSlotInterval=1", "mediaQualities=1500000, 500000");

			assertEquals(0, play.exitCode);
			List<String> lines = Files.readAllLines(csv.toPath());
			assertEquals("Timestamp,Upshifts,Downshifts,Bitrate (bit/s),Segments (500000),Segments (1500000),Segments (other)", lines.get(0));
			assertTrue(lines.toString(), lines.size() >= 2);
			int segments = 0;
			for (String line : lines.subList(1, lines.size())) {
				// Each slot line holds a local timestamp with its UTC offset, zero upshifts and
				// downshifts, a bitrate, no 500000 segments, some 1500000 segments and no other
				// ones, since only one variant exists.
				assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[-+]\\d{4},0,0,\\d+,0,\\d+,0"));
				// Column 5 is Segments (1500000); six 0.5 s segments are played, and the check
				// accepts any split of them over slots as long as at least two are counted.
				segments += Integer.parseInt(line.split(",")[5]);
			}
			assertTrue(lines.toString(), segments >= 2);

			// csvFilePath must be set even for this failing case, because the sequence creates the
			// report task, which rejects the non-number x, only when csvFilePath is present.
			Play bad = Play.run("hls", server.url("/r/master.m3u8"), "csvFilePath=" + new File(folder.getRoot(), "bad.csv"), "mediaQualities=500000,x");
			assertEquals(1, bad.exitCode);
			assertTrue(bad.output, bad.output.contains("FAILED: invalid Media Qualities: 500000,x"));
		}
	}

	@Test
	public void maxRunningTimeEndsTheStreamAndAutoRestartStartsItOver() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/c/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nmedia.m3u8\n")
					.put("/c/media.m3u8", mediaPlaylist(0, "0.3", true, "s0.ts", "s1.ts")).put("/c/s0.ts", bytes(100)).put("/c/s1.ts", bytes(100));

			// With 0.3 s segments, maxRunningTime=450 is expected to end the stream after s0 and
			// set endOfStream.
			Play ended = Play.run("hls", server.url("/c/master.m3u8"), "maxRunningTime=450");
			assertEquals(asList("/c/s0.ts"), server.requests("/c/s"));
			assertEquals("1", ended.variable("endOfStream"));

			server.requests.clear();
			// autoRestart with four iterations plays the two-segment stream twice, so endOfStream
			// stays 0, and the load time is written to the named variable as a whole number.
			Play restarted = Play.run("hls", server.url("/c/master.m3u8"), "autoRestart=true", "iterations=4", "videoLoadTimeVariable=loadTime");
			assertEquals(asList("/c/s0.ts", "/c/s1.ts", "/c/s0.ts", "/c/s1.ts"), server.requests("/c/s"));
			assertEquals("0", restarted.variable("endOfStream"));
			assertTrue(restarted.variable("loadTime").matches("\\d+"));
		}
	}

	@Test
	public void queryStringAndRedirectsReachTheSegmentUrls() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/q/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nmedia.m3u8\n")
					.put("/q/media.m3u8", mediaPlaylist(0, "0.05", true, "s0.ts")).put("/q/s0.ts", bytes(100));

			// By default the query string is added to every URL, including the playlist and
			// segment.
			Play.run("hls", server.url("/q/master.m3u8"), "queryString=token=a");
			assertEquals(asList("/q/master.m3u8?token=a", "/q/media.m3u8?token=a", "/q/s0.ts?token=a"), server.requests);

			server.requests.clear();
			Play.run("hls", server.url("/q/master.m3u8"), "queryString=token=a", "queryStringMainManifestOnly=true");
			assertEquals(asList("/q/master.m3u8?token=a", "/q/media.m3u8", "/q/s0.ts"), server.requests);

			server.requests.clear();
			// Each expected /redirect/ request is followed by the same path without that prefix;
			// without rememberRedirect, relative URLs still resolve against the /redirect/q/ base,
			// so every fetch redirects again.
			Play.run("hls", server.url("/redirect/q/master.m3u8"));
			assertEquals(asList("/redirect/q/master.m3u8", "/q/master.m3u8", "/redirect/q/media.m3u8", "/q/media.m3u8",
					"/redirect/q/s0.ts", "/q/s0.ts"), server.requests);

			server.requests.clear();
			Play.run("hls", server.url("/redirect/q/master.m3u8"), "rememberRedirect=true");
			// With rememberRedirect the base becomes /q/ after the first redirect, so later
			// fetches go there directly.
			assertEquals(asList("/redirect/q/master.m3u8", "/q/master.m3u8", "/q/media.m3u8", "/q/s0.ts"), server.requests);
		}
	}

	@Test
	public void responseCodesOutsideTheExpectedOnesFailTheTask() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/e/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nmedia.m3u8\n").put("/e/s.ts", bytes(100))
					.put("/e/media.m3u8", mediaPlaylist(0, "0.05", true, "#EXT-X-BYTERANGE:10@0\ns.ts"));

			// The segment is a byte range, answered with 206, which is not in the list of expected
			// codes.
			Play unlisted = Play.run("hls", server.url("/e/master.m3u8"), "expectedResponseCodes=200");
			assertEquals(1, unlisted.exitCode);
			assertTrue(unlisted.output, unlisted.output.contains("FAILED: Unexpected response code 206. Expected 200:\nURL: " + server.url("/e/s.ts")));

			// A listed 404 does not throw: the message is printed and the Init task still reports
			// its line with one transaction.
			Play listed = Play.run("hls", server.url("/e/missing.m3u8"), "expectedResponseCodes=200, 404");
			assertTrue(listed.output, listed.output.contains("Error response code: 404"));
			assertTrue(listed.lines("HttpStreamingHlsInitTask").get(0).contains("transactions=1,"));
		}
	}
}
