/*
 * Handles Adobe HDS, where a set-level manifest lists streams, a stream-level manifest describes
 * one stream, and binary bootstrap info defines its segments. parseMasterPlaylistManifest parses
 * the set-level text. loadMediaPlaylist may fetch twice, in a fixed order. First it fetches the
 * stream-level manifest for multi-level playlists that are uninitialised or live and stale. Then
 * it fetches the bootstrap info when that is not yet loaded, or when the stream is live and stale.
 * Parsed boxes are stored on the master playlist under the playlist's bootstrap id. Segments are
 * then rebuilt from them and the load time is stamped. Any fetch returning 400 or more sets end of
 * file and returns at once.
 */
package com.brinoro.http.streaming.logic;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.parser.hds.HdsSetLevelParser;
import com.brinoro.http.streaming.parser.hds.HdsStreamLevelParser;
import com.brinoro.http.streaming.parser.hds.f4m.AbstBootstrapInfoBox;
import com.brinoro.http.streaming.parser.hds.f4m.BootstrapParser;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class HdsLogic extends MediaTypeLogic {
	HdsLogic(HttpStreamingLog log) {
		super(log);
	}


	@Override
	protected MasterPlaylist parseMasterPlaylistManifest(HttpResponseData responseData)
	throws HttpStreamingException  {
		try {
			String manifest = responseData.getContentString();
			// Null content is rejected before parsing, so the parser never receives a null string.
			if (manifest == null) {
				throw new HttpStreamingException("Error parsing HDS master playlist manifest: no content");
			}
			HdsSetLevelParser setLevelParser = new HdsSetLevelParser();
			setLevelParser.fromXML(manifest);
			return setLevelParser.getMappedObject();
			
		} catch (ParserException e) {
			throw new HttpStreamingException("Error parsing HDS master playlist manifest: " + e, e);
		}
	}
	

	@Override
	protected HttpResponseData loadMediaPlaylist(HttpCaller httpCaller, MediaPlaylist mediaPlaylist, boolean priorToLoadingSegment) {
    	HttpResponseData responseData = null;
		boolean isLoaded = false;
		boolean isMultiLevelManifest = mediaPlaylist.isHdsMultiLevelManifest();
		boolean isNotInitiatedSegments = isNotInitialized(mediaPlaylist);
		boolean isLiveStream = isLiveStream(mediaPlaylist);
		HttpStreamData httpStreamData = getHttpStreamData();
		// Staleness is computed once, before any load, and the same value drives both the
		// stream-manifest step and the bootstrap step.
		boolean isOldLivePlaylist = isNeedReloadLiveMediaPlaylist(mediaPlaylist, priorToLoadingSegment);

		// Because && binds tighter than ||, this reads (multi-level and uninitialised) or
		// (multi-level and live and stale); single-level playlists skip this fetch entirely.
		if (isMultiLevelManifest && isNotInitiatedSegments ||
			 isMultiLevelManifest && isLiveStream && isOldLivePlaylist) {
            HttpRequestData requestData = new HttpRequestData();
            String url = mediaPlaylist.getUrl();
            requestData.setUrlFromParts(url, httpStreamData.getQueryString());
            requestData.setResponseCodes("200");
            requestData.setSaveContent(true);

            log.debug("HDS load Stream level manifest from url: {0}", url);
            responseData = httpCaller.runSingle(requestData);
            if (responseData.getResponseCode() >= 400) {
    			log.debug("load manifest: response code=" + responseData.getResponseCode() + "  (treated as end of stream)");
    			getHttpStreamData().setEndOfFile(true);
            	return responseData;
            }

            if (log.isDebug()) {
	            log.debug("manifest:\n{0}", responseData.getContentString());
            }
			
			try {
				// The parser is built around the existing media playlist and fills it in, so no
				// mapped object is taken from it.
				HdsStreamLevelParser streamLevelParser = new HdsStreamLevelParser(mediaPlaylist);
		        InputStream inputStream = new ByteArrayInputStream(responseData.getContentByteArray());
				streamLevelParser.fromXML(inputStream);
				isLoaded = true;
			} catch (ParserException e) {
				// HttpStreamingException escapes a method with no throws clause, so it must be
				// unchecked and reaches the caller directly.
				throw new HttpStreamingException("Error parsing HDS stream manifest: " + e, e);
			}
		}

        // parse bootstrap info boxes if not loaded
        boolean isBootstrapInfoNotLoaded = !mediaPlaylist.getBootstrapInfo().isLoaded();
        // This step can run even after the stream manifest step has just run, for example when a
        // live stale playlist needs both refreshed.
        if (isBootstrapInfoNotLoaded || (isLiveStream && isOldLivePlaylist)) {	
            // The URL joins the master base URL and the fragment with a slash; a base of a/b and a
            // fragment of c give a/b/c.
            String bootstrapInfoUrl = httpStreamData.getMasterPlaylist().getBaseUrl() + "/" + mediaPlaylist.getBootstrapInfo().getUrlFragment();
            // Segments are cleared before the fetch, so a failed fetch leaves the playlist empty
            // with end of file set.
            mediaPlaylist.clearMediaSegments();
            
            HttpRequestData requestData = new HttpRequestData();
            requestData.setUrlFromParts(bootstrapInfoUrl, httpStreamData.getQueryString());
            requestData.setResponseCodes("200");
            requestData.setSaveContent(true);

            log.debug("HDS load bootstrap info from url: {0}", bootstrapInfoUrl);
            responseData = httpCaller.runSingle(requestData);
            if (responseData.getResponseCode() >= 400) {
    			log.debug("load manifest: response code=" + responseData.getResponseCode() + "  (treated as end of stream)");
    			getHttpStreamData().setEndOfFile(true);
            	return responseData;
            }
			
			try {
				String bootstrapInfoId = mediaPlaylist.getBootstrapInfoId();
				log.debug("HDS loaded bootstrap info, Id: {0}", bootstrapInfoId);
				byte[] contentBytes = responseData.getContentByteArray();
				// The binary bootstrap content is parsed into boxes; an IOException from this
				// parse is wrapped as HttpStreamingException.
				List<AbstBootstrapInfoBox> boxes = BootstrapParser.parse(contentBytes);
				mediaPlaylist.getMasterPlaylist().setBootstrapInfoBoxes(bootstrapInfoId, boxes);
				isLoaded = true;
				
			} catch (IOException e) {
				throw new HttpStreamingException("HDS bootstrap parsing: " + e, e);
			}
		}

		// init segments if stream manifest or bootstrap info was loaded, or segments are not yet initiated
		if (isLoaded || isNotInitiatedSegments) {
			log.debug("HDS init segments from bootstrap info...");
			mediaPlaylist.initiateHDSMediaSegments();
			// The load time is the reference that later staleness checks on live playlists measure
			// against.
			mediaPlaylist.setLiveStreamMediaPlaylistLoadTime(System.currentTimeMillis());
	    }
		return responseData;
	}
}
