/*
 * Maps a Smooth Streaming manifest, delivered as SAX events, onto a MasterPlaylist built up across
 * calls. Trackers form a tree: SmoothStreamingMedia holds StreamIndex, which holds QualityLevel
 * and c. The one StreamIndexTracker keeps the current stream's type, URL template, time scale,
 * chunk count and segment counter; the QualityLevel and c trackers read that state off the top of
 * the tag stack. QualityLevel creates or reuses a media playlist per bitrate, and c appends timed
 * segments to the playlists sharing the stream's template. When SmoothStreamingMedia closes,
 * per-playlist target durations and load times are set.
 */
package com.brinoro.http.streaming.parser.hss;

import com.brinoro.http.streaming.parser.tagtracker.AttributeList;
import com.brinoro.http.streaming.parser.tagtracker.TagStack;
import com.brinoro.http.streaming.parser.tagtracker.TagTracker;
import com.brinoro.http.streaming.parser.tagtracker.sax.SaxMapper;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.http.streaming.playlist.StreamType;
import com.brinoro.http.streaming.playlist.TrackType;

import java.io.CharArrayWriter;

public class HssParser extends SaxMapper<MasterPlaylist> {

  /**
   * Stays null until the first SmoothStreamingMedia start, then is kept for later parses through
   * this same instance.
   */
  private MasterPlaylist masterPlaylist;
  /**
   * Within this class only true is ever assigned, so once a second manifest has started, every
   * later QualityLevel takes the reuse path.
   */
  private boolean liveStreamReload = false;

  @Override
  public TagTracker createSaxTrackerNetwork() {
    TagTracker smoothStreamingMedia =
        new TagTracker() {
          @Override
          public void onStart(
              String namespaceURI,
              String localName,
              String qualifiedName,
              AttributeList attributeList,
              TagStack tagStack) {
            // A second root element on the same parser means a refreshed live manifest, so the
            // existing playlist is updated in place rather than replaced.
            if (getMasterPlaylist() == null) {
              setMasterPlaylist(new MasterPlaylist(MediaType.HSS));
            } else {
              setLiveStreamReload(true);
            }

            // An absent or empty TimeScale falls back to 10,000,000 ticks per second; a
            // non-numeric value makes Long.parseLong throw NumberFormatException.
            String timeScale = attributeList.getValue(null, "TimeScale");
            if (timeScale != null && !"".equals(timeScale)) {
              long timeScaleVal = Long.parseLong(timeScale);
              getMasterPlaylist().setTimeScale(timeScaleVal);
            } else {
              //default HSS value
              getMasterPlaylist().setTimeScale(10000000L);
            }
            // Duration stays unset when absent, which only matters later if the last c element has
            // a t but no d.
            String totalDuration = attributeList.getValue(null, "Duration");
            if (totalDuration != null && !"".equals(totalDuration)) {
              long durationVal = Long.parseLong(totalDuration);
              getMasterPlaylist().setDuration(durationVal);
            }
            // Only a true IsLive changes the stream type; false or absent leaves whatever type the
            // playlist already had.
            String isLive = attributeList.getValue(null, "IsLive");
            if (isLive != null && !"".equals(isLive)) {
              if (Boolean.parseBoolean(isLive)) {
                getMasterPlaylist().setStreamType(StreamType.LIVE);
              }
            }
          }

          @Override
          public void onEnd(
              String namespaceURI, String localName, String qualifiedName, CharArrayWriter aContents, TagStack tagStack) {

            for (MediaPlaylist mediaPlaylist : getMasterPlaylist().getVideoMediaPlaylists()) {
              // Target duration is the mean segment length, e.g. 60000 ms over 30 segments gives
              // 2000 ms. A playlist with no segments keeps no target duration.
              if (mediaPlaylist.getNumberOfMediaSegmentsInPlaylist() > 0) {
                long target =
                    mediaPlaylist.getDurationMillis()
                        / mediaPlaylist.getNumberOfMediaSegmentsInPlaylist();
                mediaPlaylist.setTargetDurationMillis(target);
              }
              // The load time is stamped even on playlists without segments, which get no target
              // duration.
              mediaPlaylist.setLiveStreamMediaPlaylistLoadTime(System.currentTimeMillis());
            }

            for (MediaPlaylist mediaPlaylist : getMasterPlaylist().getAudioMediaPlaylists()) {
              if (mediaPlaylist.getNumberOfMediaSegmentsInPlaylist() > 0) {
                long target =
                    mediaPlaylist.getDurationMillis()
                        / mediaPlaylist.getNumberOfMediaSegmentsInPlaylist();
                mediaPlaylist.setTargetDurationMillis(target);
              }
              mediaPlaylist.setLiveStreamMediaPlaylistLoadTime(System.currentTimeMillis());
            }
          }
        };

    // A single instance serves every StreamIndex element, which is why its onStart resets all
    // fields first.
    StreamIndexTracker streamIndex = this.new StreamIndexTracker();

    TagTracker qualityLevel =
        new TagTracker() {
          @Override
          public void onStart(
              String namespaceURI,
              String localName,
              String qualifiedName,
              AttributeList attributeList,
              TagStack tagStack) {
            // Relies on QualityLevel being a direct child of StreamIndex, so the tracker on top of
            // the stack is the StreamIndexTracker.
            StreamIndexTracker streamIndex = (StreamIndexTracker) tagStack.peek();
            TrackType trackType = streamIndex.getTrackType();
            String urlTemplate = streamIndex.getUrlTemplate();
            // Text and unrecognised streams, and video streams without Chunks (null type), get no
            // playlists.
            if (trackType == TrackType.VIDEO || trackType == TrackType.AUDIO) {
              MasterPlaylist masterPlaylist = getMasterPlaylist();
              MediaPlaylist mediaPlaylist = null;
              String bitrate = attributeList.getValue(null, "Bitrate");
              // A QualityLevel without a Bitrate attribute creates or updates nothing.
              if (bitrate != null && !"".equals(bitrate)) {
                int bitrateVal = Integer.parseInt(bitrate);
                // On a reload, a playlist matching track type, bitrate and template keeps its
                // identity but loses its old segments before the new c elements refill it.
                if (isLiveStreamReload()) {
                  mediaPlaylist = masterPlaylist.getMediaPlaylist(trackType, bitrateVal, urlTemplate);
                  if(mediaPlaylist != null) {
                    mediaPlaylist.clearMediaSegments();
                  }
                }
                if (mediaPlaylist == null) {
                  mediaPlaylist = new MediaPlaylist(MediaType.HSS, trackType);
                  masterPlaylist.addMediaPlaylist(mediaPlaylist);
                  // The bitrate becomes the media quality that later fills the {bitrate} or
                  // {mediaQuality} placeholder.
                  mediaPlaylist.setMediaQuality(bitrateVal);
                }
                mediaPlaylist.setUrlFragment(urlTemplate);
              }
            }
          }

          @Override
          public void onEnd(
              String namespaceURI, String localName, String qualifiedName, CharArrayWriter aContents, TagStack tagStack) {}
        };

    TagTracker segmentTracker =
        new TagTracker() {
          @Override
          public void onStart(
              String namespaceURI,
              String localName,
              String qualifiedName,
              AttributeList attributeList,
              TagStack tagStack) {

            StreamIndexTracker streamIndex = (StreamIndexTracker) tagStack.peek();
            TrackType trackType = streamIndex.getTrackType();
            // Excludes TEXT as well as the null type, so only audio and video streams receive
            // segments or advance the counter.
            if (trackType != null
                && (trackType == TrackType.VIDEO || trackType == TrackType.AUDIO)) {
              int streamChunks = streamIndex.getChunks();
              String urlFragment = streamIndex.getUrlTemplate();

              int segmentIdx = streamIndex.getSegmentIndex();

              // Each c element adds one segment to every playlist of this type whose URL fragment
              // equals the stream template, so all quality levels of a stream share the same
              // timeline.
              for (MediaPlaylist mediaPlaylist : getMasterPlaylist().getMediaPlaylists(trackType)) {
                if (!urlFragment.equals(mediaPlaylist.getUrlFragment())) {
                  continue;
                }
                MediaSegment mediaSegment = new MediaSegment();
                mediaSegment.setTimeScale(streamIndex.getTimeScale());
                MediaSegment previousMediaSegment = mediaPlaylist.getLastMediaSegment();

                // -1 marks an attribute that is absent, since valid values are a positive duration
                // or a non-negative start.
                long duration = -1;
                long startTime = -1;
                String durationVal = attributeList.getValue(null, "d");
                if (durationVal != null) {
                  duration = Long.parseLong(durationVal);
                }

                String startTimeVal = attributeList.getValue(null, "t");
                if (startTimeVal != null) {
                  startTime = Long.parseLong(startTimeVal);
                }

                // A positive d wins for the duration; with only t, the previous segment's duration
                // is back-filled, e.g. previous start 0 and t=20000000 give it 20000000, while
                // this segment's own duration waits for the next c.
                if (duration > 0) {
                  mediaSegment.setDuration(duration);
                } else if (startTime >= 0) {
                  if (previousMediaSegment != null) {
                    // compute the duration of the previous segment
                    // using the startTime of the current media segment
                    previousMediaSegment.setDuration(startTime - previousMediaSegment.getStartTime());
                  }
                  // The counter is 1-based, so it equals Chunks on the last c; e.g. Duration
                  // 60000000 and t=40000000 give that segment 20000000.
                  if (segmentIdx == streamChunks) {
                    // make up duration for the last segment
                    // because it is unknown implicitly
                    long totalDuration = getMasterPlaylist().getDuration();
                    if (totalDuration <= 0) {
                      throw new RuntimeException(
                          "ERROR in HSSParser - parsing segment timing.  <c t=xxx> elements requires total duration to be present in the SmoothStreamingMedia tag!");
                    }
                    mediaSegment.setDuration(totalDuration - startTime);
                  }
                } else {
                  // Reached when d is absent or not positive and t is absent or negative.
                  throw new RuntimeException(
                      "ERROR in HSSParser - parsing segment timing.  Unknown time format in <c> tag!");
                }

                // With only d, segments are laid end to end: the first starts at 0 and each later
                // one at the previous segment's end time.
                if (startTime >= 0) {
                  mediaSegment.setStartTime(startTime);
                } else if (duration > 0) {
                  long startTimeTmp = 0;
                  if (previousMediaSegment != null) {
                    startTimeTmp = previousMediaSegment.getEndTime();
                  }
                  mediaSegment.setStartTime(startTimeTmp);
                } else {
                  throw new RuntimeException(
                      "ERROR in HSSParser - parsing segment timing.  Unknown time format in <c> tag!");
                }

                // Built only after the start time is set, because the template embeds it.
                String mediaSegmentUrlFragment =
                    createMediaSegmentUrlFragment(mediaPlaylist, mediaSegment);
                mediaSegment.setMediaSegmentUrlFragment(mediaSegmentUrlFragment);
                mediaSegment.setIsUrlFragment(true);
                mediaPlaylist.addSegment(mediaSegment);
              }

              // Advances once per c element, however many playlists it fed, keeping it aligned
              // with Chunks.
              streamIndex.incrementSegmentIndex();
            }
          }

          @Override
          public void onEnd(
              String namespaceURI, String localName, String qualifiedName, CharArrayWriter aContents, TagStack tagStack) {}
        };

    // Tag names are matched exactly, so other elements in the manifest fire no trackers.
    TagTracker topTracker = new TagTracker();
    topTracker.track("SmoothStreamingMedia", smoothStreamingMedia);
    smoothStreamingMedia.track("StreamIndex", streamIndex);
    streamIndex.track("c", segmentTracker);
    streamIndex.track("QualityLevel", qualityLevel);

    return topTracker;
  }

  /**
   * {bitrate} takes precedence over {mediaQuality}; e.g.
   * "QualityLevels({bitrate})/Fragments(video={start time})" with quality 1500000 and start
   * 20000000 becomes "QualityLevels(1500000)/Fragments(video=20000000)", and ",{CustomAttributes}"
   * is removed together with its comma.
   */
  private String createMediaSegmentUrlFragment(
      MediaPlaylist aMediaPlaylist, MediaSegment aMediaSegment) {
    String urlTemplate = aMediaPlaylist.getUrlFragment();
    String mediaQuality = String.valueOf(aMediaPlaylist.getMediaQuality());
    String startTime = String.valueOf(aMediaSegment.getStartTime());

    String mediaSegmentUrlFragment;
    if (urlTemplate.contains("{bitrate}")) {
      mediaSegmentUrlFragment = urlTemplate.replace("{bitrate}", mediaQuality);
    } else {
      mediaSegmentUrlFragment = urlTemplate.replace("{mediaQuality}", mediaQuality);
    }
    mediaSegmentUrlFragment = mediaSegmentUrlFragment.replace("{start time}", startTime);
    mediaSegmentUrlFragment = mediaSegmentUrlFragment.replace(",{CustomAttributes}", "");

    return mediaSegmentUrlFragment;
  }

  /**
   * Returns the same accumulated instance as getMasterPlaylist, null before any manifest has been
   * started.
   */
  @Override
  public MasterPlaylist getMappedObject() {
    return masterPlaylist;
  }

  public MasterPlaylist getMasterPlaylist() {
    return masterPlaylist;
  }

  public void setMasterPlaylist(MasterPlaylist masterPlaylist) {
    this.masterPlaylist = masterPlaylist;
  }

  public boolean isLiveStreamReload() {
    return liveStreamReload;
  }

  public void setLiveStreamReload(boolean isLiveStreamReload) {
    this.liveStreamReload = isLiveStreamReload;
  }

  /**
   * Holds per-StreamIndex state for its child trackers; fields are valid only between this
   * element's start and the next StreamIndex start.
   */
  private class StreamIndexTracker extends TagTracker {
    private int chunks;
    private TrackType trackType;
    private String urlTemplate;
    private long timeScale;
    /**
     * 1-based so that the last c element's index equals the Chunks count.
     */
    private int segmentIndex = 1;

    @Override
    public void onStart(
        String namespaceURI,
        String localName,
        String qualifiedName,
        AttributeList attributeList,
        TagStack tagStack) {
      // Default values
      setSegmentIndex(1);
      // Clears the previous stream's values so a skipped stream cannot inherit the last one's type
      // or template.
      setTrackType(null);
      setUrlTemplate(null);
      setTimeScale(0);
      setChunks(0);

      // Parse out the timeScale.  If it is not present we use the default.
      String timeScale = attributeList.getValue(null, "TimeScale");
      if (timeScale != null && !"".equals(timeScale)) {
        long timeScaleVal = Long.parseLong(timeScale);
        setTimeScale(timeScaleVal);
      } else {
        // assume a default value of 10,000,000
        setTimeScale(10000000L);
      }

      String type = attributeList.getValue(null, "Type");
      TrackType parsedTrackType = TrackType.determineTrackType(type);

      String urlTemplate = attributeList.getValue(null, "Url");
      // The template is stored even for streams whose type stays null, though no child tracker
      // uses it then.
      setUrlTemplate(urlTemplate);

      switch (parsedTrackType) {
        case VIDEO:
          // A video stream without Chunks keeps a null track type, so its QualityLevel and c
          // children are ignored.
          if (isPureVideo(attributeList)) {
            setTrackType(parsedTrackType);
            setChunks(Integer.parseInt(attributeList.getValue(null, "Chunks")));
          }
          break;
        case AUDIO:
          setTrackType(parsedTrackType);
          // Audio and text require Chunks; Integer.parseInt throws NumberFormatException when it
          // is absent or non-numeric.
          setChunks(Integer.parseInt(attributeList.getValue(null, "Chunks")));
          break;
        case TEXT:
          setTrackType(parsedTrackType);
          setChunks(Integer.parseInt(attributeList.getValue(null, "Chunks")));
          break;
        default:
          break;
      }
    }

    /**
     * Checks only that a Chunks attribute is present, not its value.
     */
    private boolean isPureVideo(AttributeList aAttributeList) {
      if (aAttributeList.getValue(null, "Chunks") != null) {
        return true;
      }
      return false;
    }

    @Override
    public void onEnd(
        String namespaceURI, String localName, String qualifiedName, CharArrayWriter contents, TagStack tagStack) {}

    public int getChunks() {
      return chunks;
    }

    public int getSegmentIndex() {
      return segmentIndex;
    }

    public void incrementSegmentIndex() {
      segmentIndex++;
    }

    public void setSegmentIndex(int segmentIndex) {
      this.segmentIndex = segmentIndex;
    }

    public TrackType getTrackType() {
      return trackType;
    }

    public void setTrackType(TrackType aTrackType) {
      this.trackType = aTrackType;
    }

    public String getUrlTemplate() {
      return urlTemplate;
    }

    public void setUrlTemplate(String aUrlTemplate) {
      this.urlTemplate = aUrlTemplate;
    }

    public long getTimeScale() {
      return timeScale;
    }

    public void setTimeScale(long aTimeScale) {
      this.timeScale = aTimeScale;
    }

    public void setChunks(int chunks) {
      this.chunks = chunks;
    }
  }
}
