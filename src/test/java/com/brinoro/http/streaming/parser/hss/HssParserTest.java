/*
 * Runs HssParser over Smooth Streaming manifests built by parse and checks the playlists made from
 * each StreamIndex. One test uses chunks with d durations only; the other uses chunks with t start
 * times only, whose durations come from the next start and the total Duration. Parsing start-timed
 * chunks without a Duration is expected to fail.
 */
package com.brinoro.http.streaming.parser.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.StreamType;

import org.junit.Test;

public class HssParserTest {

	private static MasterPlaylist parse(String attributes, String streamIndexes) throws ParserException {
		HssParser parser = new HssParser();
		// Only the manifest attributes and StreamIndex elements vary between tests; the version
		// attributes stay fixed.
		parser.fromXML("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" " + attributes + ">" + streamIndexes + "</SmoothStreamingMedia>");
		MasterPlaylist master = parser.getMappedObject();
		master.setUrl("http://127.0.0.1/v.ism/Manifest");
		return master;
	}

	@Test
	public void durationTimedChunksFollowEachOther() throws Exception {
		// IsLive TRUE makes the stream LIVE; the text StreamIndex adds no audio playlist.
		MasterPlaylist master = parse("TimeScale=\"1000\" IsLive=\"TRUE\"", "<StreamIndex Type=\"video\" Chunks=\"2\" TimeScale=\"1000\" "
				+ "Url=\"QualityLevels({bitrate})/Fragments(video={start time},{CustomAttributes})\"><QualityLevel Bitrate=\"300\"/>"
				+ "<QualityLevel Bitrate=\"100\"/><c d=\"2000\"/><c d=\"3000\"/></StreamIndex>"
				+ "<StreamIndex Type=\"text\" Chunks=\"1\" Url=\"t/{start time}\"><QualityLevel Bitrate=\"1\"/><c d=\"5\"/></StreamIndex>");

		assertEquals(StreamType.LIVE, master.getStreamType());
		assertTrue(master.getAudioMediaPlaylists().isEmpty());
		// Quality levels are ordered ascending, so 300 comes after 100.
		MediaPlaylist video = master.getVideoMediaPlaylists().get(1);
		assertEquals(300, video.getMediaQuality());
		// 2500 is the mean of the two chunk durations, 2000 and 3000 ms.
		assertEquals(2500, video.getTargetDurationMillis());
		assertEquals(2000, video.getLastMediaSegment().getStartTimeMillis());
		// The last chunk starts where the first ends; {bitrate} and {start time} are filled in and
		// the ,{CustomAttributes} part is dropped.
		assertEquals("http://127.0.0.1/v.ism/QualityLevels(300)/Fragments(video=2000)", video.getLastMediaSegment().getMediaSegmentUrl());
	}

	@Test
	public void startTimedChunksTakeTheirDurationFromTheNextStartAndTheTotal() throws Exception {
		// Duration 90 at timescale 10 is 9 s in total.
		MasterPlaylist master = parse("Duration=\"90\" TimeScale=\"10\"", "<StreamIndex Type=\"audio\" Chunks=\"3\" TimeScale=\"10\" "
				+ "Url=\"QualityLevels({mediaQuality})/Fragments(audio={start time})\"><QualityLevel Bitrate=\"64\"/>"
				+ "<c t=\"0\"/><c t=\"20\"/><c t=\"50\"/></StreamIndex>");

		MediaPlaylist audio = master.getAudioMediaPlaylists().get(0);
		assertEquals(StreamType.VOD, master.getStreamType());
		// Starts 0, 20 and 50 give durations of 20 and 30 units, and the last runs to 90, 40
		// units: 2000, 3000 and 4000 ms.
		assertEquals(2000, audio.getFirstMediaSegment().getDurationMillis());
		assertEquals(3000, audio.getMediaSegments().get(1).getDurationMillis());
		assertEquals(4000, audio.getLastMediaSegment().getDurationMillis());
		// {mediaQuality} is replaced with the bitrate just like {bitrate}.
		assertEquals("http://127.0.0.1/v.ism/QualityLevels(64)/Fragments(audio=50)", audio.getLastMediaSegment().getMediaSegmentUrl());

		try {
			// Without a Duration attribute the last start-timed chunk has no end, so the parse
			// fails.
			parse("", "<StreamIndex Type=\"audio\" Chunks=\"1\" Url=\"a/{start time}\"><QualityLevel Bitrate=\"64\"/><c t=\"0\"/></StreamIndex>");
			fail();
		} catch (ParserException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("requires total duration"));
		}
	}
}
