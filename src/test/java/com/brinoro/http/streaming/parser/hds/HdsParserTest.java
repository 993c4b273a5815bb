/*
 * Runs HdsSetLevelParser over F4M manifests and checks how bootstrap info and media entries become
 * playlists. The first test builds an inline bootstrap box with BootstrapBox, then calls
 * initiateHDSMediaSegments to expand its run tables into segments. The second leaves the bootstrap
 * unloaded and checks URL and base URL resolution for media given by href.
 */
package com.brinoro.http.streaming.parser.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinoro.http.streaming.parser.hds.f4m.BootstrapBox;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.StreamType;

import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class HdsParserTest {

	@Test
	public void inlineBootstrapRunTablesGiveEachSegmentItsFragments() throws Exception {
		// segments 1 and 2 from the first run, 3 from the last; fragments 1-2, then 3 alone, since first fragment 0 (with the
		// discontinuity byte of its zero duration) ends the table
		String bootstrap = Base64.getEncoder().encodeToString(BootstrapBox.abst(new long[][] { { 1, 2 }, { 3, 1 } },
				new long[][] { { 1, 0, 40 }, { 3, 80, 60 }, { 0, 0, 0 } }));
		HdsSetLevelParser parser = new HdsSetLevelParser();
		// The Base64 text is wrapped in newlines, which the parser has to skip before decoding.
		parser.fromXML("<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\"><streamType>live</streamType><baseURL>http://127.0.0.1/hds/</baseURL>"
				+ "<bootstrapInfo profile=\"named\" id=\"b\">\n" + bootstrap + "\n</bootstrapInfo><media url=\"/v_\" bitrate=\"800\" bootstrapInfoId=\"b\"/></manifest>");
		MasterPlaylist master = parser.getMappedObject();
		MediaPlaylist media = master.getVideoMediaPlaylist(800);
		// Inline bootstrap data counts as loaded right after parsing, with no fetch.
		assertTrue(media.getBootstrapInfo().isInLineBase64());
		assertTrue(media.getBootstrapInfo().isLoaded());

		// Segments only exist after this call; parsing alone leaves the list unbuilt.
		media.initiateHDSMediaSegments();

		assertEquals(StreamType.LIVE, master.getStreamType());
		List<MediaSegment> segments = media.getMediaSegments();
		// Each of segments 1 to 3 gets fragments 1 to 3, giving 9 entries.
		assertEquals(9, segments.size());
		assertEquals("http://127.0.0.1/hds/v_Seg1-Frag1", segments.get(0).getMediaSegmentUrl());
		assertEquals("http://127.0.0.1/hds/v_Seg2-Frag3", segments.get(5).getMediaSegmentUrl());
		assertEquals("http://127.0.0.1/hds/v_Seg3-Frag3", segments.get(8).getMediaSegmentUrl());
		// Fragment 3 takes its 60 ms duration from the second fragment run entry, at time scale
		// 1000.
		assertEquals(60, segments.get(2).getDurationMillis());
		// Segment 1 fragments start at 0, 40 and 80 ms and last 40, 40 and 60 ms, so segment 2
		// fragment 1 starts at 140 ms.
		assertEquals(140, segments.get(3).getStartTimeMillis());
		assertTrue(media.isSegmentsInitiated());
	}

	@Test
	public void bootstrapByUrlAndMediaByHrefAwaitLoading() throws Exception {
		HdsSetLevelParser parser = new HdsSetLevelParser();
		// Three bootstrap entries are declared (inline, href and url), and both media entries are
		// given by href instead of url.
		parser.fromXML("<manifest xmlns=\"http://ns.adobe.com/f4m/2.0\"><bootstrapInfo id=\"in\">" + Base64.getEncoder().encodeToString(
				BootstrapBox.abst(new long[][] { { 1, 1 } }, new long[][] { { 1, 0, 40 } })) + "</bootstrapInfo><bootstrapInfo id=\"h\" href=\"h.bootstrap\"/>"
				+ "<bootstrapInfo url=\"/boot.abst\"/>"
				+ "<media href=\"/stream/v.f4m\" bitrate=\"800\"/><media href=\"stream/w.f4m\" bitrate=\"400\"/></manifest>");
		MasterPlaylist master = parser.getMappedObject();
		master.setUrl("http://127.0.0.1/hds/set.f4m");
		MediaPlaylist media = master.getVideoMediaPlaylist(800);

		assertEquals(StreamType.VOD, master.getStreamType());
		// The leading slash of /boot.abst is dropped from the stored fragment.
		assertEquals("boot.abst", media.getBootstrapInfo().getUrlFragment());
		assertTrue(media.getBootstrapInfo().isUrl());
		assertFalse(media.getBootstrapInfo().isLoaded());
		assertFalse(media.getBootstrapInfo().isHref());
		// Nothing is fetched here, so the bootstrap boxes stay null.
		assertEquals(null, media.getBootstrapInfo().getBootstrapInfoBoxes());
		assertTrue(media.isHdsMultiLevelManifest());
		assertEquals("http://127.0.0.1/hds/stream/v.f4m", media.getUrl());
		// The base URL is the directory of the media URL, without a trailing slash.
		assertEquals("http://127.0.0.1/hds/stream", media.getBaseUrl());
	}
}
