package com.brinoro.http.streaming.parser.hls;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.parser.tagtracker.AttributeList;
import com.brinoro.http.streaming.parser.tagtracker.TagStack;
import com.brinoro.http.streaming.parser.tagtracker.TagTracker;
import com.brinoro.http.streaming.parser.tagtracker.line.LineMapper;
import com.brinoro.http.streaming.parser.tagtracker.line.LineReader;
import com.brinoro.http.streaming.parser.tagtracker.line.MultiLineTracker;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.http.streaming.playlist.SegmentPointer;
import com.brinoro.http.streaming.playlist.StreamType;
import com.brinoro.http.streaming.playlist.TrackType;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;

/**
 * This class provides a service for parsing and mapping a Base HLS m3u stream.
 */
public class HlsParser extends LineMapper<MasterPlaylist> {

    //The master playlist that identifies the available bitrate/quality media options.
    private MasterPlaylist masterPlaylist;
    //The current media playlist.
    private MediaPlaylist currentMediaPlaylist;
    //The temporary media segment present when parsing segment details.
    private MediaSegment tempMediaSegment;
    //True if a live stream parse has found that the media playlist already exists and therefore it is probably a reload
    //operation and not a first load. The fact that we probably are dealing with a reload (which is periodically done
    //with Live streams) is detected based on the existence of the "#EXT-X-MEDIA-SEQUENCE" tag. This tag is not meant
    //to be used with Video On Demand streams.
    private boolean liveStreamReload = false;

    /**
     * Constructor for the HLS parser.
     *
     * @param lineReader Reads line by line the content of the manifest file.
     */
    public HlsParser(LineReader lineReader) {
        super(lineReader);
    }

    /**
     * Returns true if the given string might be a Master HLS manifest. The criterion is the existence of the "#EXT-X-STREAM-INF" tag.
     *
     * @param manifest The content of the manifest that will be check to see if it corresponds to a Master Playlist.
     * @return true if the given string is a master manifest, false otherwise.
     */
    public static boolean isMasterPlaylist(String manifest) {
        // The match is a plain substring test on each line, with or without the leading '#'. A
        // null manifest throws NullPointerException from StringReader instead of returning false.
        BufferedReader reader = new BufferedReader(new StringReader(manifest));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                if(line.contains("EXT-X-STREAM-INF")) return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true if the given string might be a Media Segment HLS manifest. The criterion is the existence of the "#EXT-X-MEDIA-SEQUENCE" tag.
     *
     * @param manifest The content of the manifest that will be check to see if it corresponds to a Media Segment Playlist.
     * @return true if the given string is a media segment manifest, false otherwise.
     */
    public static boolean isMediaPlaylist(String manifest) {
        // Same substring test as isMasterPlaylist, so a media playlist without the sequence tag
        // returns false here.
        BufferedReader reader = new BufferedReader(new StringReader(manifest));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                if(line.contains("EXT-X-MEDIA-SEQUENCE")) return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses the information contained in an M3U Media Segment Manifest for a HLS playlist, and populates the
     * playlist structure's info.
     *
     * @param mediaPlaylistManifest The content of the media segment manifest.
     * @param mediaPlaylist         The playlist object to be populated.
     * @throws ParserException if the manifest can not be parsed.
     */
    public static void parseMediaPlaylistInfo(String mediaPlaylistManifest, MediaPlaylist mediaPlaylist) throws ParserException {
        try {
            // Any failure, including the RuntimeException for reloading an ended live stream and
            // number format errors, surfaces as ParserException. A new parser per call keeps the
            // reload flag from carrying over between parses.
            HlsParser parser = new HlsParser(new M3uLineReader());
            //Parse into the given playlist, which also links to its master playlist.
            parser.setCurrentMediaPlaylist(mediaPlaylist);
            parser.fromLines(mediaPlaylistManifest);
        } catch (Exception e) {
            throw new ParserException("Can not parse HLS m3u data.", e);
        }
    }

    /**
     * Create and configure the Line tracking network required for the HLS manifest (m3u) files mapping.
     */
    @Override
    public TagTracker createLineTrackerNetwork() {
        TagTracker EXTM3U = new MultiLineTracker();
        //Handler for #EXT-X-STREAM-INF tags.
        TagTracker EXT_X_STREAM_INF = new TagTracker() {
            @Override
            public void onStart(String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack) {
                // Each stream tag starts a new variant playlist and makes it current, so the URL
                // line that follows is stored on it in onEnd.
                MediaPlaylist mediaPlaylist = new MediaPlaylist(MediaType.HLS, TrackType.VIDEO);
                getOrCreateMasterPlaylist().addMediaPlaylist(mediaPlaylist);
                setCurrentMediaPlaylist(mediaPlaylist);

                //Extract the BANDWIDTH attribute from the tag.
                int bandwidthAttributeIndex = attributeList.getIndex(null, "BANDWIDTH");
                // BANDWIDTH must be present and fit in an int, for example 1280000; a larger value
                // throws NumberFormatException.
                int bandwidth = Integer.parseInt(attributeList.getValue(bandwidthAttributeIndex));
                mediaPlaylist.setMediaQuality(bandwidth);
            }

            @Override
            public void onEnd(String namespaceURI, String localName, String qualifiedName, CharArrayWriter contents, TagStack tagStack) {
                // Runs when the next tag or the end of file closes this tag, so contents holds the
                // line after it.
                MediaPlaylist mediaPlaylist = getCurrentMediaPlaylist();
                String url = contents.toString();
                if(isUrlFragment(url)) {
                    mediaPlaylist.setUrlFragment(url);
                } else {
                    mediaPlaylist.setUrl(url);
                }
            }
        };

        //Handler for #EXT-X-TARGETDURATION tags.
        TagTracker EXT_X_TARGETDURATION = new TagTracker() {
            @Override
            public void onStart(String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack) {
                // Seconds to milliseconds, rounded: "10" gives 10000 and "6.006" gives 6006. The
                // value is the first attribute, which is unnamed for this tag.
                getCurrentMediaPlaylist().setTargetDurationMillis(Math.round(1000 * Float.parseFloat(attributeList.getValue(0))));
            }

        };

        //Handler for #EXT-X-MEDIA-SEQUENCE tags.
        TagTracker EXT_X_MEDIA_SEQUENCE = new TagTracker() {
            @Override
            public void onStart(String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack) {
                MediaPlaylist mediaPlaylist = getCurrentMediaPlaylist();
                // The stream type tells a first load from a reload. VOD here means a first live
                // load and marks the master LIVE. Any other type that has not ended is a reload
                // and drops the earlier segments. This tag must precede the #EXTINF lines, or the
                // clearing would discard segments from the same parse.
                if(StreamType.LIVE_ENDED.equals(mediaPlaylist.getStreamType())){
                    throw new RuntimeException("Attempt to reload the MediaPlaylistManifest of an ended Live Stream.");
                }else if(StreamType.VOD.equals(mediaPlaylist.getStreamType())) {
                    mediaPlaylist.getMasterPlaylist().setStreamType(StreamType.LIVE);
                }else{
                    setLiveStreamReload(true);
                    //A live stream reload: the previously parsed media segments are replaced by the ones that follow.
                    mediaPlaylist.clearMediaSegments();
                }
                //The sequence index of the segment is the first integer present in the same line as the tag.
                int startIndex = Integer.parseInt(attributeList.getValue(0));
                getCurrentMediaPlaylist().setSequenceStartIndex(startIndex);
                getCurrentMediaPlaylist().setSegmentStartPointer(new SegmentPointer(startIndex));
            }
        };

        //Handler for #EXTINF tags.
        TagTracker EXTINF = new TagTracker() {
            @Override
            public void onStart(String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack) {
                //Extract a media segment's play time as the value of the tag
                long playTimeMillis = Math.round(1000 * Float.parseFloat(attributeList.getValue(0)));
                createTempMediaSegment(playTimeMillis);
            }

            @Override
            public void onEnd(String namespaceURI, String localName, String qualifiedName, CharArrayWriter contents, TagStack tagStack) {
                // Empty when #EXT-X-BYTERANGE follows this tag, since the URL line then belongs to
                // that tag and its onEnd adds the segment instead.
                if (contents.size() > 0) {
                    String url = contents.toString();
                    addTempMediaSegment(url);
                }
            }
        };

        //Handler for #EXT-X-BYTERANGE tags
        TagTracker EXTINF_X_BYTERANGE = new TagTracker() {
            @Override
            public void onStart(String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack) {
                // Writes to the segment created by the preceding #EXTINF, so this tag must follow
                // one. Before any #EXTINF, tempMediaSegment is null.
                String attrStr = attributeList.getValue(0);
                if (attrStr != null && attrStr.length() > 0) {
                    parseAndAddByteRangeInfo(attrStr);
                }
            }

            @Override
            public void onEnd(String namespaceURI, String localName, String qualifiedName, CharArrayWriter contents, TagStack tagStack) {
                if (contents.size() > 0) {
                    String url = contents.toString();
                    addTempMediaSegment(url);
                }
            }
        };

        //Handler for #EXT-X-ENDLIST tags.
        TagTracker EXT_X_ENDLIST = new TagTracker() {
            @Override
            public void onEnd(String namespaceURI, String localName, String qualifiedName, CharArrayWriter contents, TagStack tagStack) {
                // Runs when the next tag or the end of file closes this tag. Only a parse that
                // took the reload branch of #EXT-X-MEDIA-SEQUENCE gives LIVE_ENDED. Otherwise the
                // master becomes VOD, even on a first load that carries both tags.
                if(isLiveStreamReload()){
                    getCurrentMediaPlaylist().getMasterPlaylist().setStreamType(StreamType.LIVE_ENDED);
                }else{
                    getCurrentMediaPlaylist().getMasterPlaylist().setStreamType(StreamType.VOD);
                }
            }
        };

        /*
        * Hierarchical tracking configuration goes below.
        * The methods used here are the ones that specify the sub-tags of specific tags.
        * */
        TagTracker topTracker = new MultiLineTracker(); //Configuration started without knowing the heading tag.
        // All other tags are registered under #EXTM3U, so they are tracked only as its children,
        // not from the top tracker.
        topTracker.track("#EXTM3U", EXTM3U);
        //Listening to the subtags of the #EXTM3U tag.
        EXTM3U.track("#EXT-X-STREAM-INF", EXT_X_STREAM_INF);
        EXTM3U.track("#EXT-X-TARGETDURATION", EXT_X_TARGETDURATION);
        EXTM3U.track("#EXT-X-MEDIA-SEQUENCE", EXT_X_MEDIA_SEQUENCE);

        EXTM3U.track("#EXTINF", EXTINF);
        EXTM3U.track("#EXT-X-BYTERANGE", EXTINF_X_BYTERANGE);

        EXTM3U.track("#EXT-X-ENDLIST", EXT_X_ENDLIST);

        return topTracker;
    }

    @Override
    public MasterPlaylist getMappedObject() {
        // Null after parsing a media playlist alone unless setMasterPlaylist was called, since
        // only #EXT-X-STREAM-INF creates one.
        return masterPlaylist;
    }

    private MasterPlaylist getOrCreateMasterPlaylist() {
        if(masterPlaylist == null){
            masterPlaylist = new MasterPlaylist(MediaType.HLS);
        }
        return masterPlaylist;
    }

    private void createTempMediaSegment(long playTime){
        // 1000 units per second matches the millisecond duration set below.
        MediaSegment mediaSegment = new MediaSegment();
        //I assume this measurement unit implicitly.
        mediaSegment.setTimeScale(1000L);
        mediaSegment.setDurationMillis(playTime);
        tempMediaSegment = mediaSegment;
    }

    /**
     * Add the byte range info to the current segment.
     * @param attrStr The contents of the tag. Example: 720@0.
     */
    private void parseAndAddByteRangeInfo(String attrStr) {
        int length, start;
        String startStr = null;
        String lengthStr = attrStr; //In case the format is just the length, without start.
        // "720@0" gives length 720 and start 0, stored as "0-719" with an inclusive end. Both
        // numbers must fit in an int. Without "@" the range starts after the previous segment's.
        int idx = attrStr.indexOf('@');
        if(idx > 0) {
            lengthStr = attrStr.substring(0, idx);
            startStr = attrStr.substring(idx + 1, attrStr.length());
        }
        length = Integer.parseInt(lengthStr);
        MediaSegment prevSegment = getCurrentMediaPlaylist().getLastMediaSegment();
        if (startStr != null) {
            start = Integer.parseInt(startStr);
        } else if (prevSegment != null && prevSegment.isByteRange()) {
            start = Integer.parseInt(prevSegment.getByteRange().split("-")[1]) + 1;
        } else {
            start = 0;
        }
        String byteRangeStr = "" + start + "-" + (start + length - 1);
        tempMediaSegment.setByteRange(byteRangeStr);
    }

    private void addTempMediaSegment(String url){
        tempMediaSegment.setMediaSegmentUrlFragment(url);
        tempMediaSegment.setIsUrlFragment(isUrlFragment(url));

        MediaPlaylist mediaPlaylist = getCurrentMediaPlaylist();

        //The previous segment may be needed to establish the starting playTime of the current segment.
        MediaSegment prevSegment = mediaPlaylist.getLastMediaSegment(); //Stays null if this is the first segment parsed.
        // Start times chain end to end, and sequence indexes count up from the playlist's start
        // index. After a reload clears the segments, the first new one takes the new start index.
        if (prevSegment != null) {
            tempMediaSegment.setStartTime(prevSegment.getEndTime());
            tempMediaSegment.setSequenceIndex(prevSegment.getSequenceIndex() + 1);
        } else {
            tempMediaSegment.setSequenceIndex(mediaPlaylist.getSequenceStartIndex());
        }
        mediaPlaylist.addSegment(tempMediaSegment);
    }

    public void setMasterPlaylist(MasterPlaylist masterPlaylist) {
        this.masterPlaylist = masterPlaylist;
    }

    public MediaPlaylist getCurrentMediaPlaylist() {
        if(currentMediaPlaylist == null){
            // A playlist created lazily here is not added to masterPlaylist.
            currentMediaPlaylist = new MediaPlaylist(MediaType.HLS, TrackType.VIDEO);
        }
        return currentMediaPlaylist;
    }

    public void setCurrentMediaPlaylist(MediaPlaylist currentMediaPlaylist) {
        this.currentMediaPlaylist = currentMediaPlaylist;
    }

    private boolean isUrlFragment(String url){
        return !url.startsWith("http");
    }

    private boolean isLiveStreamReload() {
        return liveStreamReload;
    }

    private void setLiveStreamReload(boolean isLiveStreamReload) {
        this.liveStreamReload = isLiveStreamReload;
    }
}
