/*
 * Finds segments of a MediaPlaylist by time window, and its factory gives HLS an HlsPlaylistLogic
 * and HSS, HDS and MPEG-DASH this base class. Both lookups scan the segment list from the front,
 * return null for a null pointer and throw when the pointer's start time is negative.
 */
package com.brinoro.http.streaming.playlist;

import java.util.Iterator;

public class MediaPlaylistLogic {

   private MediaType mediaType;

   /**
    * Sets the media type after construction; an enum value not listed throws RuntimeException, and
    * a null type makes the switch throw NullPointerException.
    */
   public static MediaPlaylistLogic createMediaPlaylistLogic(MediaType mediaType) {
      MediaPlaylistLogic logic = null;
      switch(mediaType) {
         case HLS:
            logic = new HlsPlaylistLogic();
            break;
         case HSS:
         case HDS:
         case MPEG_DASH:
            logic = new MediaPlaylistLogic();
            break;
         default:
            throw new RuntimeException("Unknown MediaType : " + mediaType);
      }
      logic.setMediaType(mediaType);
      return logic;
   }

   MediaPlaylistLogic() {
   }

   public MediaType getMediaType() {
      return mediaType;
   }

   public void setMediaType(MediaType mediaType) {
      this.mediaType = mediaType;
   }

   /**
    * Needs both start and end to match exactly: pointer (4000, 8000) finds only a segment spanning
    * 4000 to 8000, the first such one, else null.
    */
   protected MediaSegment getMediaSegment(MediaPlaylist mediaPlaylist, SegmentPointer segmentPointer) {
      MediaSegment foundSegment = null;
      if(segmentPointer != null) {
         long startTime = segmentPointer.getStartTime();
         long endTime = segmentPointer.getEndTime();

         if(startTime >= 0) {
            boolean found = false;
            Iterator<MediaSegment> segmentIterator = mediaPlaylist.getMediaSegments().iterator();
            while(segmentIterator.hasNext() && !found) {
               MediaSegment mediaSegment = segmentIterator.next();
               if(mediaSegment.getStartTime() == startTime && mediaSegment.getEndTime() == endTime) {
                  foundSegment = mediaSegment;
                  found = true;
               }
            }
         } else {
            throw new RuntimeException("SegmentPointer without start time: " + segmentPointer);
         }
      }

      return foundSegment;
   }

   /**
    * Keeps the last segment whose end lies in (start, end], stopping at the first end at or past
    * the pointer's end. Example: ends 2000, 4000, 6000, 8000 with pointer (3000, 7000) stop at
    * 8000 and return the segment ending at 6000.
    */
   protected MediaSegment getLastCoveredMediaSegment(MediaPlaylist mediaPlaylist, SegmentPointer segmentPointer) {
      MediaSegment foundSegment = null;
      if(segmentPointer != null) {
         long startTime = segmentPointer.getStartTime();
         long endTime = segmentPointer.getEndTime();

         if(startTime >= 0) {
            boolean done = false;
            Iterator<MediaSegment> segmentIterator = mediaPlaylist.getMediaSegments().iterator();
            while(segmentIterator.hasNext() && !done) {
               MediaSegment mediaSegment = segmentIterator.next();
               if(mediaSegment.getEndTime() > startTime && mediaSegment.getEndTime() <= endTime) {
                  foundSegment = mediaSegment;
               }
               done = mediaSegment.getEndTime() >= endTime;
            }
         } else {
            throw new RuntimeException("SegmentPointer without start time: " + segmentPointer);
         }
      }

      return foundSegment;
   }

}
