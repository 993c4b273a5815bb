/*
 * Runs DashParser over small MPD documents and checks the playlists it builds. The checks cover
 * SegmentTimeline repeats, SegmentTemplate numbering from a fixed duration, SegmentList byte
 * ranges and an audio-only stream that is handed out as video. They also cover the parse error for
 * a representation without bandwidth, and the ISO 8601 and seconds-string converters in DashUtils.
 */
package com.brinoro.http.streaming.parser.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.StreamType;
import com.brinoro.http.streaming.playlist.TrackType;

import java.util.List;

import org.junit.Test;

public class DashParserTest {

	private static MasterPlaylist parse(String adaptationSets, String mpdAttributes) throws ParserException {
		DashParser parser = new DashParser();
		// replaceFirst opens the Period just before the first AdaptationSet, so a BaseURL written
		// ahead of it stays at MPD level while later sets share the same Period.
		parser.fromXML("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" " + mpdAttributes + ">" + adaptationSets.replaceFirst("<Adapt", "<Period><Adapt") + "</Period></MPD>");
		MasterPlaylist master = parser.getMappedObject();
		master.setUrl("http://127.0.0.1/d/stream.mpd");
		return master;
	}

	@Test
	public void timelineRepeatsSegmentsFromThePresentationTimeOffset() throws Exception {
		// With timescale 10 and offset 100, the S entries give starts 100, 104, 108 (a d without t
		// follows on) and 120; minus the offset these are 0, 4, 8 and 20 units, that is 0, 400,
		// 800 and 2000 ms.
		MasterPlaylist master = parse("<BaseURL>http://127.0.0.1/base/</BaseURL><AdaptationSet mimeType=\"video/mp4\">"
				+ "<SegmentTemplate timescale=\"10\" presentationTimeOffset=\"100\" media=\"v_$Bandwidth$_$Time$.m4s\"><SegmentTimeline>"
				+ "<S t=\"100\" d=\"4\" r=\"1\"/><S d=\"4\"/><S t=\"120\" d=\"5\"/></SegmentTimeline></SegmentTemplate>"
				+ "<Representation id=\"v\" bandwidth=\"700000\"/></AdaptationSet>", "type=\"dynamic\"");

		// type dynamic makes the stream LIVE.
		assertEquals(StreamType.LIVE, master.getStreamType());
		List<MediaSegment> segments = master.getVideoMediaPlaylist(700000).getMediaSegments();
		assertEquals(4, segments.size());
		assertEquals(800, segments.get(2).getStartTimeMillis());
		assertEquals(2000, segments.get(3).getStartTimeMillis());
		// The last segment ends at its 2000 ms start plus d=5 units, 500 ms.
		assertEquals(2500, segments.get(3).getEndTimeMillis());
		// $Time$ is filled with the offset-adjusted time (0 and 20), not the raw t value, and the
		// MPD-level BaseURL prefixes the template.
		assertEquals("http://127.0.0.1/base/v_700000_0.m4s", segments.get(0).getMediaSegmentUrl());
		assertEquals("http://127.0.0.1/base/v_700000_20.m4s", segments.get(3).getMediaSegmentUrl());

		// r="-1" repeats up to the next start time, then up to the end of the presentation
		master = parse("<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate media=\"$Time$.m4s\"><SegmentTimeline>"
				+ "<S t=\"0\" d=\"2\" r=\"-1\"/><S t=\"6\" d=\"1\" r=\"-1\"/></SegmentTimeline></SegmentTemplate>"
				+ "<Representation id=\"v\" bandwidth=\"700000\"/></AdaptationSet>", "mediaPresentationDuration=\"PT8S\"");
		// The first entry repeats at 0, 2 and 4 s until the next t of 6; the second repeats at 6
		// and 7 s until PT8S, giving five segments with no timescale given.
		segments = master.getVideoMediaPlaylist(700000).getMediaSegments();
		assertEquals(5, segments.size());
		assertEquals(4000, segments.get(2).getStartTimeMillis());
		assertEquals(7000, segments.get(4).getStartTimeMillis());
	}

	@Test
	public void templateDurationNumbersSegmentsFromTheStartNumber() throws Exception {
		// Duration 2 s over PT5S needs three segments, numbered 5, 6 and 7 from startNumber and
		// zero padded by %03d.
		MasterPlaylist master = parse("<AdaptationSet mimeType=\"video/mp4\"><BaseURL>video/</BaseURL>"
				+ "<SegmentTemplate timescale=\"1\" duration=\"2\" startNumber=\"5\" media=\"$RepresentationID$/$Number%03d$.m4s\"/>"
				+ "<Representation id=\"hd\" bandwidth=\"900000\"/><Representation id=\"sd\" bandwidth=\"300000\"/></AdaptationSet>",
				"mediaPresentationDuration=\"PT5S\"");

		assertEquals(StreamType.VOD, master.getStreamType());
		// Playlists are ordered by ascending bandwidth, so hd at 900000 is second after sd at
		// 300000.
		MediaPlaylist hd = master.getVideoMediaPlaylists().get(1);
		assertEquals(900000, hd.getMediaQuality());
		assertEquals(3, hd.getNumberOfMediaSegmentsInPlaylist());
		// The set-level BaseURL video/ sits under the manifest directory, and $RepresentationID$
		// gives hd.
		assertEquals("http://127.0.0.1/d/video/hd/005.m4s", hd.getFirstMediaSegment().getMediaSegmentUrl());
		assertEquals("http://127.0.0.1/d/video/hd/007.m4s", hd.getLastMediaSegment().getMediaSegmentUrl());
		assertEquals(4000, hd.getLastMediaSegment().getStartTimeMillis());

		// without a timescale the duration is in seconds; a trick-mode set adds no playlist
		master = parse("<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate duration=\"2\" media=\"$Number$.m4s\"/>"
				+ "<Representation id=\"v\" bandwidth=\"900000\"/></AdaptationSet><AdaptationSet mimeType=\"video/mp4\">"
				+ "<EssentialProperty schemeIdUri=\"http://dashif.org/guidelines/trickmode\" value=\"main\"/>"
				+ "<SegmentTemplate duration=\"2\" media=\"t$Number$.m4s\"/><Representation id=\"t\" bandwidth=\"100000\"/></AdaptationSet>",
				"mediaPresentationDuration=\"PT5S\"");
		// The set marked with the trickmode EssentialProperty adds no playlist, leaving only the
		// 900000 one.
		assertEquals(1, master.getVideoMediaPlaylists().size());
		assertEquals(3, master.getVideoMediaPlaylist(900000).getNumberOfMediaSegmentsInPlaylist());
		assertEquals(4000, master.getVideoMediaPlaylist(900000).getLastMediaSegment().getStartTimeMillis());
	}

	@Test
	public void segmentListOfAnAudioOnlyStreamIsPlayedAsVideo() throws Exception {
		// The text/vtt set adds neither an audio nor a video playlist.
		MasterPlaylist master = parse("<AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" bandwidth=\"128000\">"
				+ "<SegmentList duration=\"0.5\"><SegmentURL media=\"a1.m4s\" mediaRange=\"0-99\"/><SegmentURL media=\"a2.m4s\"/></SegmentList>"
				+ "</Representation></AdaptationSet><AdaptationSet mimeType=\"text/vtt\"><Representation id=\"t\" bandwidth=\"1\"/></AdaptationSet>", "");

		// With no video set, the only audio playlist is moved to the video list and retyped as
		// VIDEO.
		assertTrue(master.treatAsVideoIfAudioOnly());
		assertTrue(master.getAudioMediaPlaylists().isEmpty());
		MediaPlaylist audio = master.getVideoMediaPlaylists().get(0);
		assertEquals(TrackType.VIDEO, audio.getTrackType());
		assertEquals(1, master.getVideoMediaPlaylists().size());
		// mediaRange is kept as the segment byte range string.
		assertEquals("0-99", audio.getFirstMediaSegment().getByteRange());
		// duration 0.5 without a timescale is read as seconds, so the second segment starts at 500
		// ms.
		assertEquals(500, audio.getLastMediaSegment().getStartTimeMillis());
		assertEquals("http://127.0.0.1/d/a2.m4s", audio.getLastMediaSegment().getMediaSegmentUrl());
	}

	@Test
	public void representationWithoutBandwidthFailsTheParse() {
		try {
			parse("<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\"/></AdaptationSet>", "");
			fail();
		} catch (ParserException e) {
			// The message is passed as the assertion text, so a different failure shows what was
			// thrown.
			assertTrue(e.getMessage(), e.getMessage().contains("No bandwidth attribute"));
		}
	}

	@Test
	public void durationsParseToMilliseconds() {
		// One hour, two minutes and 3.5 s make 3600000 + 120000 + 3500 ms.
		assertEquals(3723500, DashUtils.parseTimeToMillis("PT1H2M3.5S"));
		// A leading space is tolerated.
		assertEquals(150, DashUtils.parseTimeToMillis(" PT0.15S"));
		assertEquals(120000, DashUtils.parseTimeToMillis("PT2M"));
		// Two seconds at 90000 units per second is 180000 units.
		assertEquals(180000, DashUtils.parseTimeToTimeScale("PT2S", 90000));
		assertEquals(45400, DashUtils.parseSecondsStringToMillis("45.4"));
		// Fractions beyond milliseconds are cut off, not rounded.
		assertEquals(1234, DashUtils.parseSecondsStringToMillis("1.23456"));
		assertEquals(3000, DashUtils.parseSecondsStringToMillis("3"));
		try {
			// A day component is outside the accepted format and throws a RuntimeException.
			DashUtils.parseTimeToMillis("P1D");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("unknown time format"));
		}
	}
}
