/*
 * Handles Smooth Streaming, where one manifest describes every video and audio track. Loading a
 * media playlist therefore refetches the master URL and re-parses it into the existing
 * MasterPlaylist. Each parse runs through the private parseMasterPlaylistManifest. After parsing,
 * it gives each video and audio playlist a start pointer built from its first segment and marks
 * the playlist initiated. The first parse passes no master playlist; reloads pass the current one.
 * Reloads also reset the current audio playlist in HttpStreamData, and a response of 400 or more
 * sets end of file instead.
 */
package com.brinoro.http.streaming.logic;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.parser.hss.HssParser;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.SegmentPointer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

class HssLogic extends MediaTypeLogic {
    HssLogic(HttpStreamingLog log) {
        super(log);
    }

    @Override
    protected MasterPlaylist parseMasterPlaylistManifest(HttpResponseData responseWrapper) throws HttpStreamingException {
        // Passing null gives the parser no existing master playlist to fill.
        return parseMasterPlaylistManifest(null, responseWrapper);
    }

    @Override
    protected HttpResponseData loadMediaPlaylist(HttpCaller httpCaller, MediaPlaylist mediaPlaylist, boolean priorToLoadingSegment) {
        HttpResponseData responseData = null;
        boolean loadMediaPlayList = false;
        // Uninitialised takes precedence over the live staleness check, as in the other media
        // types.
        if (isNotInitialized(mediaPlaylist)) {
            log.debug("HSS media play list not loaded");
            loadMediaPlayList = true;
          }
        else if (isLiveStream(mediaPlaylist) && isNeedReloadLiveMediaPlaylist(mediaPlaylist, priorToLoadingSegment)) {
            log.debug("HSS re-load media play list");
            loadMediaPlayList = true;
        }
        if (loadMediaPlayList) {
            HttpRequestData requestData = new HttpRequestData();
            // The request goes to the master URL, not the media playlist's URL, because a single
            // manifest carries every track.
            requestData.setUrlFromParts(mediaPlaylist.getMasterPlaylist().getUrl(), getHttpStreamData().getQueryString());
            // No expected response codes are set here, so the "200" default from HttpRequestData
            // applies.
            requestData.setSaveContent(true);

            log.debug("HSS Load media play list: {0}", mediaPlaylist.getMasterPlaylist().getUrl());
            responseData = httpCaller.runSingle(requestData);
            if (responseData.getResponseCode() >= 400) {
                log.debug("load manifest: response code=" + responseData.getResponseCode() + "  (treated as end of stream)");
                getHttpStreamData().setEndOfFile(true);
                return responseData;
            }

            if (log.isDebug()) {
                log.debug("manifest:\n{0}", responseData.getContentString());
            }
            MasterPlaylist masterPlaylist = mediaPlaylist.getMasterPlaylist();
            // The return value is ignored; the existing master playlist goes to the parser through
            // setMasterPlaylist.
            parseMasterPlaylistManifest(masterPlaylist, responseData);
            List<MediaPlaylist> audioPlaylists = masterPlaylist.getAudioMediaPlaylists();
            if (audioPlaylists != null && !audioPlaylists.isEmpty()) {
                // The first audio playlist becomes current after each reload; a null or empty list
                // keeps the previous choice.
                getHttpStreamData().setCurrentAudioMediaPlaylist(audioPlaylists.get(0));
            }
            if (log.isDebug()) {
                log.debug("Loaded video playlist:");
                List<MediaPlaylist> playlists = masterPlaylist.getVideoMediaPlaylists();
                for (MediaPlaylist playlist : playlists) {
                    log.debug(playlist.toString());
                }
                log.debug("Loaded audio playlist:");
                playlists = masterPlaylist.getAudioMediaPlaylists();
                for (MediaPlaylist playlist : playlists) {
                    log.debug(playlist.toString());
                }
                MediaSegment currentSegment = mediaPlaylist.getMediaSegment(getHttpStreamData().getCurrentVideoSegmentPointer());
                // indexOf gives -1 when the segment under the current video pointer is no longer
                // in the refreshed list.
                int index = mediaPlaylist.getMediaSegments().indexOf(currentSegment);
                log.debug("HSS current segment index in new play list: {0}", index);
                log.debug("Last audio segment pointer: " + getHttpStreamData().getLastLoadedAudioSegmentPointer());
            }
        }
        return responseData;
    }

    private MasterPlaylist parseMasterPlaylistManifest(MasterPlaylist masterPlaylist, HttpResponseData responseWrapper)
    throws HttpStreamingException {
        try {
            HssParser parser = new HssParser();
            parser.setMasterPlaylist(masterPlaylist);
            
            InputStream inputStream = new ByteArrayInputStream(responseWrapper.getContentByteArray());
            parser.fromXML(inputStream);
            // The parameter is replaced by the parser's mapped object, and the pointer loops and
            // the return value use that object.
            masterPlaylist = parser.getMappedObject();
            for (MediaPlaylist mediaPlaylist : masterPlaylist.getVideoMediaPlaylists()) {
                // On each parse, every video and audio playlist's start pointer is reset to the
                // start and end time of its first segment; a playlist without segments keeps none.
                MediaSegment first = mediaPlaylist.getFirstMediaSegment();
                if (first == null) {
                    continue;
                }
                // A first segment starting at 0 and ending at 2000 gives the pointer
                // SegmentPointer(0, 2000), so pointers here carry times rather than a sequence
                // index.
                mediaPlaylist.setSegmentStartPointer(new SegmentPointer(first.getStartTime(), first.getEndTime()));
                mediaPlaylist.setSegmentsInitiated(true);

            }
            for (MediaPlaylist mediaPlaylist : masterPlaylist.getAudioMediaPlaylists()) {
                MediaSegment first = mediaPlaylist.getFirstMediaSegment();
                if (first == null) {
                    continue;
                }
                mediaPlaylist.setSegmentStartPointer(new SegmentPointer(first.getStartTime(), first.getEndTime()));
                mediaPlaylist.setSegmentsInitiated(true);
            }
            return masterPlaylist;
            
        } catch (ParserException e) {
            // Only ParserException is wrapped; the message names the HSS manifest and keeps the
            // cause.
            throw new HttpStreamingException("Error parsing HSS master playlist manifest: " + e, e);
        }
    }

}
