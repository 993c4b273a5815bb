/*
 * Drives HlsParser and M3uLineReader over M3U8 text. The tests cover variant listing from a master
 * playlist and segment timing and byte ranges in a media playlist. They also cover live reloads
 * that replace segments until EXT-X-ENDLIST arrives, and the splitting of a tag's attribute list.
 * Media playlists are first attached to a master through mediaPlaylistOf, since their URLs resolve
 * from that setup.
 */
package com.brinoro.http.streaming.parser.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.parser.tagtracker.AttributeList;
import com.brinoro.http.streaming.parser.tagtracker.line.LineHandler;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.http.streaming.playlist.StreamType;
import com.brinoro.http.streaming.playlist.TrackType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HlsParserTest {

	@Test
	public void masterPlaylistListsItsVariantsByQuality() throws Exception {
		// One variant URL is absolute and one is relative, to check both kinds of resolution.
		String master = "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=3000000,CODECS=\"avc1.4d401e,mp4a.40.2\"\nhttp://cdn.test/high.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=500000\nlow/index.m3u8\n";
		assertTrue(HlsParser.isMasterPlaylist(master));
		assertFalse(HlsParser.isMediaPlaylist(master));
		HlsParser parser = new HlsParser(new M3uLineReader());
		parser.fromLines(master);
		MasterPlaylist playlist = parser.getMappedObject();
		playlist.setUrl("http://127.0.0.1/tv/master.m3u8");

		// Variants come back in ascending bandwidth order, not in file order.
		List<MediaPlaylist> variants = playlist.getVideoMediaPlaylists();
		assertEquals(2, variants.size());
		assertEquals(500000, variants.get(0).getMediaQuality());
		// The relative variant resolves against the directory of the master URL.
		assertEquals("http://127.0.0.1/tv/low/index.m3u8", variants.get(0).getUrl());
		assertEquals("http://cdn.test/high.m3u8", variants.get(1).getUrl());
	}

	@Test
	public void mediaPlaylistSegmentsChainTheirTimesAndByteRanges() throws Exception {
		MediaPlaylist media = mediaPlaylistOf("http://127.0.0.1/tv/low/index.m3u8");
		// The second segment carries EXT-X-BYTERANGE and an absolute path; the third has a full
		// URL.
		HlsParser.parseMediaPlaylistInfo("#EXTM3U\n#EXT-X-TARGETDURATION:7\n#EXT-X-MEDIA-SEQUENCE:40\n#EXTINF:6.006,\ns40.ts\n"
				+ "#EXTINF:4,\n#EXT-X-BYTERANGE:720@100\n/abs/s41.ts\n#EXTINF:5.5,\nhttp://cdn.test/s42.ts\n#EXT-X-ENDLIST\n", media);

		assertEquals(StreamType.VOD, media.getStreamType());
		// EXT-X-TARGETDURATION is in seconds and is stored as milliseconds.
		assertEquals(7000, media.getTargetDurationMillis());
		List<MediaSegment> segments = media.getMediaSegments();
		assertEquals(3, segments.size());
		// EXT-X-MEDIA-SEQUENCE sets the start pointer's index, and later segments count up from
		// it.
		assertEquals(40, media.getSegmentStartPointer().getSegmentIndex());
		assertEquals(41, segments.get(1).getSequenceIndex());
		// Start times add up the EXTINF durations: 6.006 s, then 6006 + 4000 = 10006 ms at the
		// end.
		assertEquals(6006, segments.get(1).getStartTimeMillis());
		assertEquals(10006, segments.get(1).getEndTimeMillis());
		// 720 bytes at offset 100 give the inclusive range 100 to 100 + 720 - 1 = 819.
		assertEquals("100-819", segments.get(1).getByteRange());
		assertFalse(segments.get(0).isByteRange());
		assertEquals("http://127.0.0.1/tv/low/s40.ts", segments.get(0).getMediaSegmentUrl());
		// An absolute path keeps the host of the playlist URL but drops its directory.
		assertEquals("http://127.0.0.1/abs/s41.ts", segments.get(1).getMediaSegmentUrl());
		assertEquals("http://cdn.test/s42.ts", segments.get(2).getMediaSegmentUrl());
	}

	@Test
	public void liveReloadReplacesTheSegmentsUntilTheListEnds() throws Exception {
		MediaPlaylist media = mediaPlaylistOf("http://127.0.0.1/live/index.m3u8");
		// Without EXT-X-ENDLIST the playlist is LIVE.
		HlsParser.parseMediaPlaylistInfo("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:10\n#EXTINF:2,\na.ts\n#EXTINF:2,\nb.ts\n", media);
		assertEquals(StreamType.LIVE, media.getStreamType());

		HlsParser.parseMediaPlaylistInfo("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:11\n#EXTINF:2,\nb.ts\n#EXTINF:2,\nc.ts\n", media);
		assertEquals(StreamType.LIVE, media.getStreamType());
		// A reload replaces the segment list with the new window instead of appending to it.
		assertEquals(2, media.getNumberOfMediaSegmentsInPlaylist());
		assertEquals(11, media.getFirstMediaSegment().getSequenceIndex());
		assertEquals("c.ts", media.getLastMediaSegment().getMediaSegmentUrlFragment());

		String ended = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:12\n#EXTINF:2,\nc.ts\n#EXT-X-ENDLIST\n";
		HlsParser.parseMediaPlaylistInfo(ended, media);
		// EXT-X-ENDLIST on a playlist that was live gives LIVE_ENDED, whereas on a first parse it
		// gives VOD.
		assertEquals(StreamType.LIVE_ENDED, media.getStreamType());
		try {
			// Parsing an ended live playlist again fails, and the reason is in the cause of the
			// ParserException.
			HlsParser.parseMediaPlaylistInfo(ended, media);
			fail();
		} catch (ParserException e) {
			assertTrue(e.getCause().getMessage().contains("ended Live Stream"));
		}
	}

	@Test
	public void tagAttributesKeepQuotedCommasColonsAndEqualsSigns() {
		List<AttributeList> tags = new ArrayList<>();
		M3uLineReader reader = new M3uLineReader();
		reader.setLineHandler(new LineHandler() {
			public void startElement(String namespaceURI, String localName, String qName, AttributeList attr) {
				tags.add(attr);
			}

			public void endElement(String namespaceURI, String localName, String qName) {
			}

			public void characters(char[] ch, int start, int length) {
			}
		});
		// Quoted values contain commas, a colon, a question mark and an equals sign, none of which
		// may split the list.
		reader.parse("#EXT-X-MEDIA:TYPE=AUDIO,URI=\"http://127.0.0.1/a.m3u8?lang=en\",CODECS=\"mp4a.40.2,ac-3\",NAME=main\n");

		AttributeList attributes = tags.get(0);
		assertEquals(4, attributes.getLength());
		// Quoted values keep their quotes; attributes are looked up by name with a null namespace.
		assertEquals("\"http://127.0.0.1/a.m3u8?lang=en\"", attributes.getValue(attributes.getIndex(null, "URI")));
		assertEquals("\"mp4a.40.2,ac-3\"", attributes.getValue(attributes.getIndex(null, "CODECS")));
		assertEquals("main", attributes.getValue(attributes.getIndex(null, "NAME")));
	}

	/**
	 * The playlist is added to a master before its URL is set.
	 */
	private static MediaPlaylist mediaPlaylistOf(String url) {
		MasterPlaylist master = new MasterPlaylist(MediaType.HLS);
		MediaPlaylist media = new MediaPlaylist(MediaType.HLS, TrackType.VIDEO);
		master.addMediaPlaylist(media);
		media.setUrl(url);
		return media;
	}
}
