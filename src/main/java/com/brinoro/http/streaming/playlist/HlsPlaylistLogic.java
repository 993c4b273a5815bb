/*
 * Locates HLS media segments by the sequence index held in a SegmentPointer.
 */
package com.brinoro.http.streaming.playlist;

import java.util.Iterator;

public class HlsPlaylistLogic extends MediaPlaylistLogic {

	protected MediaSegment getMediaSegment(MediaPlaylist mediaPlaylist,
			SegmentPointer segmentPointer) {
		MediaSegment foundSegment = null;

		if (segmentPointer != null) {
			int sequenceIndex = segmentPointer.getSegmentIndex();
			// A null pointer yields null, a negative index throws, and an index that matches no
			// segment also yields null. For segments with indices 3, 4 and 5 and a pointer at 5,
			// the loop stops at the third segment.
			if (sequenceIndex < 0) {
				throw new RuntimeException(
						"SegmentPointer without start index: " + segmentPointer);
			} else {
				boolean found = false;
				Iterator<MediaSegment> segmentIterator = mediaPlaylist
						.getMediaSegments().iterator();
				while (segmentIterator.hasNext() && !found) {
					MediaSegment mediaSegment = segmentIterator.next();

					if (mediaSegment.getSequenceIndex() == sequenceIndex) {
						foundSegment = mediaSegment;
						found = true;
					}
				}
			}
		}
		return foundSegment;
	}

	protected MediaSegment getLastCoveredMediaSegment(
			MediaPlaylist mediaPlaylist, SegmentPointer segmentPointer) {
		// For HLS, the last covered segment is the pointed segment itself.
		return getMediaSegment(mediaPlaylist, segmentPointer);
	}
}
