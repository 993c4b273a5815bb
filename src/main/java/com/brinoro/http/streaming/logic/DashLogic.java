/*
 * Parses MPEG DASH master manifests and, for live streams, refetches and re-parses the master
 * manifest in place of loading a separate media playlist. The first parse builds a new
 * MasterPlaylist from a fresh DashParser. A reload runs loadMediaPlaylist, then reLoad, then
 * doReParseMasterPlaylistManifest, which hands the existing MasterPlaylist to the parser and
 * returns that same object. State shared through HttpStreamData covers the query string, the
 * current audio playlist, the current video segment pointer and the end-of-file flag. A reload
 * response code of 400 or more sets end of file and returns the response without parsing it.
 */
package com.brinoro.http.streaming.logic;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.parser.dash.DashParser;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

final class DashLogic extends MediaTypeLogic {
    DashLogic(HttpStreamingLog log) {
        super(log);
    }
    
    @Override
    protected MasterPlaylist parseMasterPlaylistManifest(HttpResponseData responseData)
    throws HttpStreamingException {
        MasterPlaylist masterPlaylist = doParseMasterPlaylistManifest(responseData);
    	// Whatever treatAsVideoIfAudioOnly does to the playlist happens on every parse; its
    	// boolean result only decides whether the debug line is written.
    	if (masterPlaylist.treatAsVideoIfAudioOnly()) {
			log.debug("DASH masterPlaylist: treating audio as video");
    	}
        return masterPlaylist;
    }

    @Override
    protected HttpResponseData loadMediaPlaylist(HttpCaller httpCaller, MediaPlaylist mediaPlaylist, boolean priorToLoadingSegment) {
    	HttpResponseData responseData = null;
		// Reloads only when the stream is live and the base class reports the playlist as stale;
		// in every other case the method returns null, meaning nothing was fetched.
		boolean doReload = isLiveStream(mediaPlaylist) && isNeedReloadLiveMediaPlaylist(mediaPlaylist, priorToLoadingSegment);
		if (doReload) {
			MasterPlaylist masterPlaylist = mediaPlaylist.getMasterPlaylist();

			responseData = reLoad(httpCaller, masterPlaylist);
            // reLoad has already set end of file for this case; returning here leaves the current
            // audio playlist selection untouched.
            if (responseData.getResponseCode() >= 400) {
            	return responseData;
            }
			
			List<MediaPlaylist> audioPlaylists = masterPlaylist.getAudioMediaPlaylists();
			if (audioPlaylists != null && !audioPlaylists.isEmpty()) {
				// After each reload, the first audio playlist becomes the current one; a null or
				// empty list keeps the previous choice.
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
            	// indexOf gives -1 when the segment under the current video pointer is absent from
            	// the refreshed list, for example when the window has moved past it.
            	int index = mediaPlaylist.getMediaSegments().indexOf(currentSegment);
	            log.debug("DASH current segment index in new play list: {0}", index);
            }
		}
		return responseData;
    }

	private HttpResponseData reLoad(HttpCaller httpCaller, MasterPlaylist masterPlaylist) {
		log.debug("MPEG DASH re-loading master play list: {0}", masterPlaylist.getUrl());
        HttpRequestData requestData = new HttpRequestData();
        // The stream's query string is appended to the master URL, so the reload carries the same
        // parameters as the first load.
        requestData.setUrlFromParts(masterPlaylist.getUrl(), getHttpStreamData().getQueryString());
        requestData.setResponseCodes("200");
        // The body is kept because it is read back as bytes and parsed below.
        requestData.setSaveContent(true);

        HttpResponseData responseData = httpCaller.runSingle(requestData);
        if (responseData.getResponseCode() >= 400) {
        	log.debug("load manifest: response code=" + responseData.getResponseCode() + "  (treated as end of stream)");
			getHttpStreamData().setEndOfFile(true);
        	return responseData;
        }

		if (log.isDebug()) {
			log.debug("manifest:\n{0}", responseData.getContentString());
		}

		// Parsing happens before handleRedirect, and its return value is ignored because the
		// existing masterPlaylist object is the one that gets updated.
		doReParseMasterPlaylistManifest(masterPlaylist, responseData);
		handleRedirect(responseData, masterPlaylist);

    	if (masterPlaylist.treatAsVideoIfAudioOnly()) {
			log.debug("DASH masterPlaylist: treating audio as video");
    	}

		return responseData;
	}
    
	/**
	 * Wraps the response bytes in a stream for a new DashParser; a ParserException is rethrown as
	 * HttpStreamingException with the cause attached.
	 */
	private MasterPlaylist doParseMasterPlaylistManifest(HttpResponseData responseData)
    throws HttpStreamingException   {
    	try {
	        DashParser parser = new DashParser();
	        InputStream inputStream = new ByteArrayInputStream(responseData.getContentByteArray());
	        parser.fromXML(inputStream);
	        return parser.getMappedObject();
    	} catch (ParserException e) {
		    throw new HttpStreamingException("Error Parsing MPEG DASH master playlist manifest: " + e, e);
		}
	}

	/**
	 * Unlike the first parse, the parser is built around the given playlist, so the same object is
	 * returned rather than a newly mapped one.
	 */
	private MasterPlaylist doReParseMasterPlaylistManifest(MasterPlaylist masterPlaylist, HttpResponseData responseData)
	    throws HttpStreamingException   {
	    	try {
		        DashParser parser = new DashParser(masterPlaylist);
		        InputStream inputStream = new ByteArrayInputStream(responseData.getContentByteArray());
		        parser.fromXML(inputStream);
		        return masterPlaylist;
	    	} catch (ParserException e) {
			    throw new HttpStreamingException("Error Parsing MPEG DASH master playlist manifest: " + e, e);
			}
		}
}
