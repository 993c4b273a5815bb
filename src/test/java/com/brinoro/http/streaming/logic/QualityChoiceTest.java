/*
 * Checks the two quality-choice helpers against small fixed inputs. MediaTypeLogic maps a low,
 * medium or high name to an index among a number of choices. QualityManager turns reported segment
 * download results into a recommendation against a master playlist built by masterWithQualities;
 * each run only reports results, asks for a recommendation, then confirms the switch with
 * updateCurrentQuality.
 */
package com.brinoro.http.streaming.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.http.streaming.playlist.TrackType;

import org.junit.Test;

public class QualityChoiceTest {

	@Test
	public void namesPickTheLowestMiddleAndHighestQuality() {
		// Expected medium index for one to five choices, which equals (choices - 1) / 2 rounded
		// down; for 4 choices that is index 1.
		int[] mediums = { 0, 0, 1, 1, 2 };
		for (int choices = 1; choices <= 5; choices++) {
			// The names are given in three different cases, so matching ignores case.
			assertEquals(0, MediaTypeLogic.getLowMediumHighIndex("low", choices));
			assertEquals(mediums[choices - 1], MediaTypeLogic.getLowMediumHighIndex("Medium", choices));
			assertEquals(choices - 1, MediaTypeLogic.getLowMediumHighIndex("HIGH", choices));
		}
		// A name other than low, medium or high yields -1 instead of an index.
		assertEquals(-1, MediaTypeLogic.getLowMediumHighIndex("best", 3));
	}

	@Test
	public void lowBitratesShiftDownOnlyAfterConsecutiveExceedings() {
		// Three HLS video variants, so a downshift from 3000 goes to 2000 and an upshift from 1000
		// goes to 2000.
		MasterPlaylist master = masterWithQualities(1000, 2000, 3000);
		// lower threshold 800, upper 1100 kbit/s
		QualityManager manager = new QualityManager(new SysoutLog(), 3000, 3000, 2, 1000, 20, 10);
		// 70000 over 100 gives 700, under the 800 threshold, but one low result is short of the
		// required run of 2.
		manager.reportSegmentResult(70000, 100);
		assertNull(manager.recommendNewQuality(master));
		// 900 lies inside the 800 to 1100 band and breaks the run, so the following low result
		// starts counting again from one.
		manager.reportSegmentResult(90000, 100);
		manager.reportSegmentResult(70000, 100);
		assertNull(manager.recommendNewQuality(master));
		manager.reportSegmentResult(70000, 100);
		// The second low result in a row completes the run and the recommendation is the next
		// lower variant.
		assertEquals(Integer.valueOf(2000), manager.recommendNewQuality(master));

		manager.updateCurrentQuality(2000);
		// Once the switch is confirmed, no new recommendation comes out without further results.
		assertNull(manager.recommendNewQuality(master));
	}

	@Test
	public void highBitratesShiftUpToTheNextQualityNotPastTheMaximum() {
		MasterPlaylist master = masterWithQualities(1000, 2000, 3000);
		// As the assertions show, the maximum is 2000, playback starts at 1000 and one result over
		// the 1100 threshold is enough.
		QualityManager manager = new QualityManager(new SysoutLog(), 2000, 1000, 1, 1000, 20, 10);
		// 120000 over 100 gives 1200, above the upper threshold.
		manager.reportSegmentResult(120000, 100);
		assertEquals(Integer.valueOf(2000), manager.recommendNewQuality(master));

		manager.updateCurrentQuality(2000);
		manager.reportSegmentResult(120000, 100);
		// Already at the 2000 maximum, so no upshift to 3000 is recommended even though the master
		// offers it.
		assertNull(manager.recommendNewQuality(master));

		// a segment read in under a millisecond
		manager.updateCurrentQuality(1000);
		// Zero elapsed milliseconds still counts as a high result rather than being dropped.
		manager.reportSegmentResult(2000, 0);
		assertEquals(Integer.valueOf(2000), manager.recommendNewQuality(master));
	}

	/**
	 * Adds one HLS video playlist per quality to a fresh master, which is all recommendNewQuality
	 * needs here.
	 */
	private static MasterPlaylist masterWithQualities(int... qualities) {
		MasterPlaylist master = new MasterPlaylist(MediaType.HLS);
		for (int quality : qualities) {
			MediaPlaylist playlist = new MediaPlaylist(MediaType.HLS, TrackType.VIDEO);
			playlist.setMediaQuality(quality);
			master.addMediaPlaylist(playlist);
		}
		return master;
	}
}
