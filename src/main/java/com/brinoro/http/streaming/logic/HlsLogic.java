/*
 * Loads HLS text playlists. Master parsing goes through a static method that checks the manifest
 * type first, so it can also run without an instance. loadMediaPlaylist fetches the media playlist
 * URL when it is uninitialised or live and stale. It parses the segments into the existing
 * playlist, stamps the load time, marks it initiated, applies any redirect and then rejects an
 * empty result. Segment pointers are keyed by sequence index.
 */
package com.brinoro.http.streaming.logic;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.parser.hls.HlsParser;
import com.brinoro.http.streaming.parser.hls.M3uLineReader;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.SegmentPointer;

public class HlsLogic extends MediaTypeLogic {
	HlsLogic(HttpStreamingLog log) {
		super(log);
	}
	
	@Override
	protected MasterPlaylist parseMasterPlaylistManifest(HttpResponseData responseData)
	throws ParserException  {
		return parseMasterPlaylistManifest(responseData.getContentString(), log);
	}

	@Override
	protected HttpResponseData loadMediaPlaylist(HttpCaller httpCaller, MediaPlaylist mediaPlaylist, boolean priorToLoadingSegment)
	throws ParserException  {
    	HttpResponseData responseData = null;
	    	boolean loadMediaPlayList = false;
		    // The uninitialised case is checked first, so staleness is never consulted for a
		    // playlist that has not been loaded.
		    if (isNotInitialized(mediaPlaylist)) {
		    	log.debug("HLS media play list not loaded");
		    	loadMediaPlayList = true;
		      }
		    else if (isLiveStream(mediaPlaylist) && isNeedReloadLiveMediaPlaylist(mediaPlaylist, priorToLoadingSegment)) {
		    	log.debug("HLS re-load media play list");
		    	loadMediaPlayList = true;
		    }
		    if (loadMediaPlayList) {
	    		log.debug("HLS Loading media play list: {0}", mediaPlaylist.getUrl());
	    		HttpRequestData requestData = new HttpRequestData();
	            requestData.setUrlFromParts(mediaPlaylist.getUrl(), getHttpStreamData().getQueryString());
	            requestData.setResponseCodes("200");
	            requestData.setSaveContent(true);

	    		log.debug("HLS Load media play list: {0}", mediaPlaylist.getUrl());
	            responseData = httpCaller.runSingle(requestData);
	            if (responseData.getResponseCode() >= 400) {
	    			log.debug("load manifest: response code=" + responseData.getResponseCode() + "  (treated as end of stream)");
	    			getHttpStreamData().setEndOfFile(true);
	            	return responseData;
	            }

	            String content = responseData.getContentString();
	            if (log.isDebug()) {
	            	log.debug("manifest:\n{0}", content);
	            }
	            HlsParser.parseMediaPlaylistInfo(content, mediaPlaylist);
	            // The load time and the initiated flag are set before the emptiness check, so an
	            // empty playlist stays marked initiated when the exception below is thrown.
	            mediaPlaylist.setLiveStreamMediaPlaylistLoadTime(System.currentTimeMillis());
	            mediaPlaylist.setSegmentsInitiated(true);
	            
	            handleRedirect(responseData, mediaPlaylist);
	            
	            // An empty segment list is treated as a parse failure, and the raw playlist text
	            // is included in both the log and the exception.
	            if (mediaPlaylist.getMediaSegments().isEmpty()) {
	            	log.error("parsed empty playlist:\n" + content, null);
	            	throw new ParserException("parsed empty playlist: " + content);
	            }
	        }
		    return responseData;
    }

	@Override
	public SegmentPointer createPointer(MediaSegment mediaSegment) {
		SegmentPointer sp = null;
		if (mediaSegment != null) {
			sp = new SegmentPointer(mediaSegment.getSequenceIndex());
			}
		return sp;
	}


	/**
	 * Parses only when the content is non-null and recognised as a master playlist. Otherwise the
	 * error message names the case: a media playlist was given, the text is not an HLS master, or
	 * there is no content at all. The message is logged and an unchecked HttpStreamingException is
	 * thrown.
	 */
	public static MasterPlaylist parseMasterPlaylistManifest(final String manifest, HttpStreamingLog log)
    throws ParserException  {
        String message;
        if (manifest != null && HlsParser.isMasterPlaylist(manifest)) {
	        HlsParser parser = new HlsParser(new M3uLineReader());
	        parser.fromLines(manifest);
	        return parser.getMappedObject();
        }
        else {
        	if (manifest != null) {
        		if (HlsParser.isMediaPlaylist(manifest)) {
        			message = "Was expecting a HLS MasterPlaylist manifest, got a HLS MediaPlaylist manifest instead!";
        		} else {
        			message = "The manifest does not appear to be an HLS Master Playlist file.";
        		}
            	// The full manifest text is appended so the error log shows what was actually
            	// received.
            	message += "\nManifest:\n" + manifest;
        	} else {
        		message = "There is no response content. Check if the current mimeType is supported!";
        	}
        	log.error(message, null);
        	log.debug("Manifest: {0}", manifest);
        	throw new HttpStreamingException(message);
        }
    }

}
