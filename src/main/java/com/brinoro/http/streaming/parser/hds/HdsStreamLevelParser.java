/*
 * Parses a stream-level HDS manifest into an existing MediaPlaylist and its master, both wired in
 * by the constructor. The network keeps only <media>, <streamType> and <bootstrapInfo>, under a
 * plain <manifest> tracker that does not replace the master. Because isSetLevel returns false,
 * <media> updates the given playlist instead of creating new ones.
 */
package com.brinoro.http.streaming.parser.hds;

import com.brinoro.http.streaming.parser.tagtracker.TagTracker;
import com.brinoro.http.streaming.playlist.MediaPlaylist;

public class HdsStreamLevelParser extends HdsSetLevelParser
{
  public HdsStreamLevelParser(MediaPlaylist aMediaPlaylist)
  {
    setMasterPlaylist(aMediaPlaylist.getMasterPlaylist());
    setMediaPlaylist(aMediaPlaylist);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TagTracker createSaxTrackerNetwork()
  {

    TagTracker manifest = new TagTracker();

    TagTracker topTracker = new TagTracker();
    topTracker.track("manifest", manifest);
    // <media>
    manifest.track("media", getMediaTagTracker());

    // <streamType>
    manifest.track("streamType", getStreamTypeTagTracker());

    // <bootstrapInfo>
    manifest.track("bootstrapInfo", getBootstrapInfoTagTracker());

    return topTracker;
  }

  @Override
  public boolean isSetLevel()
  {
    return false;
  }
}
