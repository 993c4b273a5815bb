/*
 * Maps an HDS (f4m) manifest, read through SAX events, onto a MasterPlaylist.
 * createSaxTrackerNetwork builds a tree of TagTrackers keyed by element name under <manifest>.
 * Each tracker writes what it reads (base URL, stream type, media renditions and bootstrap info)
 * into the playlist returned by getMasterPlaylist. The <manifest> start tag replaces that playlist
 * with a fresh one, including any playlist passed to the constructor. Subclasses change behaviour
 * through isSetLevel and by overriding the network, while reusing the tracker factories.
 */
package com.brinoro.http.streaming.parser.hds;

import com.brinoro.http.streaming.parser.hds.f4m.BootstrapParser;
import com.brinoro.http.streaming.parser.tagtracker.AttributeList;
import com.brinoro.http.streaming.parser.tagtracker.TagStack;
import com.brinoro.http.streaming.parser.tagtracker.TagTracker;
import com.brinoro.http.streaming.parser.tagtracker.sax.SaxMapper;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.http.streaming.playlist.StreamType;
import com.brinoro.http.streaming.playlist.TrackType;

import java.io.CharArrayWriter;
import java.io.IOException;

public class HdsSetLevelParser extends SaxMapper<MasterPlaylist>
{
  /**
   * This is the result of the mapping. It may stay null until getMasterPlaylist or the <manifest>
   * tracker creates one, and getMappedObject returns it as is.
   */
  private MasterPlaylist masterPlaylist;
  /**
   * Read by the <media> tracker only when isSetLevel returns false.
   */
  private MediaPlaylist mediaPlaylist;

  /**
   * The trackers below never write this field; they set the stream type on the master playlist
   * instead.
   */
  private StreamType streamType = null;

  public HdsSetLevelParser()
  {
    super();
  }

  public HdsSetLevelParser(MasterPlaylist aMasterPlaylist)
  {
    masterPlaylist = aMasterPlaylist;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TagTracker createSaxTrackerNetwork()
  {
    TagTracker manifest = new TagTracker()
    {
      public void onStart(String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack)
      {
        HdsSetLevelParser.this.setMasterPlaylist(new MasterPlaylist(MediaType.HDS));
      };
    };

    TagTracker baseURL = new TagTracker()
    {
      public void onEnd(String namespaceURI, String localName, String qualifiedName, CharArrayWriter aContents, TagStack tagStack)
      {
        // The text content is stored untrimmed.
        HdsSetLevelParser.this.getMasterPlaylist().setBaseUrl(aContents.toString());
      };
    };

    // Has no callbacks of its own and exists only so that <media> nested inside <adaptiveSet> is
    // reached.
    TagTracker adaptiveSet = new TagTracker()
    {
    };

    TagTracker topTracker = new TagTracker();
    topTracker.track("manifest", manifest);
    // <baseURL>
    manifest.track("baseURL", baseURL);

    // <streamType>
    manifest.track("streamType", getStreamTypeTagTracker());

    // <media>
    manifest.track("media", getMediaTagTracker());

    // <adaptiveSet>
    manifest.track("adaptiveSet", adaptiveSet);
    // A second, separate media tracker instance handles <media> inside <adaptiveSet>, with the
    // same effect as a top-level <media>.
    adaptiveSet.track("media", getMediaTagTracker());

    // <bootstrapInfo>
    manifest.track("bootstrapInfo", getBootstrapInfoTagTracker());

    return topTracker;

  }

  protected TagTracker getBootstrapInfoTagTracker()
  {
    return new TagTracker()
    {
      // Carries state from onStart to onEnd of one <bootstrapInfo> element; a nested
      // <bootstrapInfo> would overwrite it.
      boolean isInLineCode = false;
      String id_string;
      boolean isHref = false;

      public void onStart(String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack)
      {
        // The flags belong to this element alone.
        isInLineCode = false;
        isHref = false;
        // id (required)
        String id = attributeList.getValue(null, "id");
        id = (id != null) ? id.trim() : null;
        // A missing or blank id falls back to the shared key "all".
        if (id == null || "".equals(id))
        {
          // TODO: PROBABLY WE HAVE TO THROW AN EXCEPTIONV FOR MISSING ID ATTRIBUTE HERE!
          id_string = "all";
        }
        else
          id_string = id;

        MasterPlaylist masterPlaylist = getMasterPlaylist();

        // Create the bootstrap info object
        masterPlaylist.createBootstrapInfo(id_string);

        // Get the URL (or HREF) attribute
        String urlFrag = attributeList.getValue(null, "url");
        urlFrag = (urlFrag != null) ? urlFrag.trim() : null;
        // The url attribute takes precedence, and href is read only when url is absent entirely.
        // One leading slash is stripped from either, so "/a.bootstrap" becomes "a.bootstrap".
        if (urlFrag != null)
        {
          if (urlFrag.startsWith("/"))
          {
            urlFrag = urlFrag.substring(1, urlFrag.length());
          }
        }
        else
        {
          String href = attributeList.getValue(null, "href");

          href = (href != null) ? href.trim() : null;
          if (href != null)
          {
            if (href.startsWith("/"))
            {
              href = href.substring(1, href.length());
            }
            isHref = true;
            urlFrag = href;
          }
        }
        // A url attribute that is present but blank skips href and falls through to the inline
        // case.
        if (urlFrag != null && !"".equals(urlFrag)) 
        {
          masterPlaylist.addBootstrapInfoUrl(id_string, isHref, urlFrag);
        }
        else
        {
          // No URL given: the bootstrap info is inline and parsed at the end tag
          isInLineCode = true;
          
        
          masterPlaylist.getBootstrapInfo(id_string).setInLineBase64(true);
        }
      };

      @Override
      public void onEnd(String namespaceURI, String localName, String qualifiedName, CharArrayWriter aContents, TagStack tagStack)
      {
        // Only inline bootstrap info has element text worth parsing; for URL-based entries the
        // contents are ignored.
        if (isInLineCode == true)
        {

          MasterPlaylist masterPlaylist = getMasterPlaylist();

          try
          {
            masterPlaylist.setBootstrapInfoBoxes(id_string, BootstrapParser.parse(aContents.toString()));
          }
          catch (IOException e)
          {
            // The IOException is wrapped in an unchecked exception because onEnd declares no
            // checked exceptions.
            throw new RuntimeException("Can not parse bootstrap information", e);
          }
        }
      };
    };
  }

  protected TagTracker getStreamTypeTagTracker()
  {
    return new TagTracker()
    {
      public void onEnd(String namespaceURI, String localName, String qualifiedName, CharArrayWriter aContents, TagStack tagStack)
      {
        MasterPlaylist masterPlaylist = HdsSetLevelParser.this.getMasterPlaylist();
        String streamTypeString = aContents.toString();
        // Parse contents
        streamTypeString = (streamTypeString != null) ? streamTypeString.trim() : null;
        // The mapping is case-sensitive. Only the exact text "live" yields LIVE; empty text,
        // "recorded" and any other value, such as "Live", yield VOD.
        if (streamTypeString == null || "".equals(streamTypeString))
        {
          masterPlaylist.setStreamType(StreamType.VOD);
        }
        else
        {
          switch (streamTypeString)
          {
          case "recorded":
            masterPlaylist.setStreamType(StreamType.VOD);
            break;
          case "live":
            masterPlaylist.setStreamType(StreamType.LIVE);
            break;
          default:
            masterPlaylist.setStreamType(StreamType.VOD);
          }
        }
      };
    };
  }

  protected TagTracker getMediaTagTracker()
  {
    return new TagTracker()
    {
      boolean isHref = false;

      public void onStart(String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack)
      {
        MasterPlaylist masterPlaylist = getMasterPlaylist();
        MediaPlaylist mediaPlaylist;

        // At set level each <media> element becomes a new VIDEO playlist appended to the master.
        // At stream level the single playlist given to the parser is updated instead.
        if (isSetLevel())
        {
          // Create a new media fragment
          mediaPlaylist = new MediaPlaylist(MediaType.HDS, TrackType.VIDEO); ////// TODO #### CHECK AUDIO OR VIDEO #####
          
          masterPlaylist.addMediaPlaylist(mediaPlaylist);
        }
        else
        {
          mediaPlaylist = getMediaPlaylist();
        }
        // url (or href)
        String urlFrag = attributeList.getValue(null, "url");
        urlFrag = (urlFrag != null) ? urlFrag.trim() : null;
        // url and href go to different setters: url sets the segment fragment URL, href sets the
        // URL fragment. As with bootstrap info, url takes precedence and one leading slash is
        // stripped.
        if (urlFrag != null)
        {
          if (urlFrag.startsWith("/"))
          {
            urlFrag = urlFrag.substring(1, urlFrag.length());
          }
          mediaPlaylist.setMediaSegmentFragmentUrl(urlFrag);
        }
        else
        {
          String href = attributeList.getValue(null, "href");

          href = (href != null) ? href.trim() : null;
          if (href != null)
          {
            if (href.startsWith("/"))
            {
              href = href.substring(1, href.length());
            }
            isHref = true;
            mediaPlaylist.setUrlFragment(href);
          }
        }

        // bitrate
        String bitrateString = attributeList.getValue(null, "bitrate");

        if (bitrateString != null)
        {
          // The bitrate is parsed without trimming, so a non-numeric or padded value throws
          // NumberFormatException.
          mediaPlaylist.setMediaQuality(Integer.parseInt(bitrateString));
        }

        // bootstrapInfoId
        String bootStrapInfoIdString = attributeList.getValue(null, "bootstrapInfoId");
        if (bootStrapInfoIdString != null)
        {
          // Links this rendition to the bootstrap info that the bootstrapInfo tracker created
          // under the same id.
          mediaPlaylist.setBootstrapInfoId(bootStrapInfoIdString);
        }
      };
    };
  }

  /**
   * Get the mapped object.
   *
   * @return the mapped object.
   */
  @Override
  public MasterPlaylist getMappedObject()
  {
    return masterPlaylist;
  }

  public MasterPlaylist getMasterPlaylist()
  {
    // Lazily creates an empty HDS playlist, so trackers can write to it even if no <manifest>
    // start has been seen.
    if (masterPlaylist == null)
    {
      masterPlaylist = new MasterPlaylist(MediaType.HDS);
    }
    return masterPlaylist;
  }

  public void setMasterPlaylist(MasterPlaylist masterPlaylist)
  {
    this.masterPlaylist = masterPlaylist;
  }

  /**
   * Selects how <media> elements are handled; the stream-level subclass overrides it to return
   * false.
   */
  public boolean isSetLevel()
  {
    return true;
  }

  public MediaPlaylist getMediaPlaylist()
  {
    return mediaPlaylist;
  }

  public void setMediaPlaylist(MediaPlaylist aMediaPlaylist)
  {
    mediaPlaylist = aMediaPlaylist;
  }

  public StreamType getStreamType()
  {
    return streamType;
  }

  public void setStreamType(StreamType streamType)
  {
    this.streamType = streamType;
  }
}
