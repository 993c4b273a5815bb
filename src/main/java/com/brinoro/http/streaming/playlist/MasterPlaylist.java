/*
 * Holds a master playlist: its media playlists grouped by track type, the URL and optional
 * redirect or explicit base URL from which other URLs are resolved, the durations and timescale,
 * and HDS bootstrap info keyed by id. Playlists added through addMediaPlaylist get a back
 * reference to this object and go into the list for their track type. Every lookup goes through
 * getMediaPlaylists, which creates a missing list and re-sorts by quality. The lists returned are
 * the stored ones, so changes callers make to them, as treatAsVideoIfAudioOnly does, change the
 * playlist itself.
 */
package com.brinoro.http.streaming.playlist;

import com.brinoro.http.streaming.parser.hds.f4m.AbstBootstrapInfoBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the data and logic for a master playlist. The master playlist contains multiple
 * MediaPlaylists.
 */
public final class MasterPlaylist {
	private final Map<TrackType, List<MediaPlaylist>> mediaPlaylists = new HashMap<TrackType, List<MediaPlaylist>>();
	private final MediaType mediaType;
	private StreamType streamType = StreamType.VOD; 

	/**
	 * Base url for all other urls in this playlist. This base url can be
	 * default (representing the master playlist url without the file part) or explicitly
	 * set
	 */
	private String baseUrl;
	/**
	 * Decides in getBaseUrl between baseUrl and a value derived from getUrl. setBaseUrl sets it to
	 * true even when the value it is given is null.
	 */
	private boolean isBaseUrlExplicitelySet = false;
	/**
	 * url of the master playlist
	 */
	private String url;

	private Map<String, BootstrapInfo> bootstrapInfoMap = new HashMap<String, BootstrapInfo>();

	/**
	 * Maximum total duration in milliseconds.
	 */
	private long mediaDurationMillis;

	/**
	 * Media total duration. The time unit of this field depends on the media type
	 */
	private long duration;

	/**
	 * Default timescale is 1000.
	 */
	private long timeScale = 1000l;

	private boolean isRedirected = false;
	private String redirectUrl;

	/**
	 * @param mediaType HLS, HSS, MPEG_DASH, HDS
	 */
	public MasterPlaylist(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public void addMediaPlaylist(MediaPlaylist mediaPlaylist) {
		mediaPlaylist.setMasterPlaylist(this);
		// Resolves the list for the playlist's track type, creating it if absent, so the first
		// VIDEO playlist added creates the VIDEO list.
		List<MediaPlaylist> playlists = getMediaPlaylists(mediaPlaylist.getTrackType());
		playlists.add(mediaPlaylist);
	}

	public String toString() {
		try {
		return "MasterPlaylist{" +
				"mediaPlaylists=" + this.mediaPlaylists +
				", mediaType=" + this.mediaType +
				", baseUrl='" + this.baseUrl + '\'' +
				", url='" + this.url + '\'' +
				", bootstrapInfoMap=" + this.bootstrapInfoMap +
				", timeScale=" + this.timeScale +
				'}';
		}catch (RuntimeException t) {
			return null;
		}
	}

	public MediaPlaylist getVideoMediaPlaylist(int mediaQuality) {
		return getMediaPlaylist(TrackType.VIDEO, mediaQuality);
	}

	public MediaPlaylist getMediaPlaylist(TrackType trackType, int mediaQuality) {
		MediaPlaylist mediaPlaylist = null;
		Iterator<MediaPlaylist> mediaPlaylistIterator = getMediaPlaylists(trackType).iterator();
		// Returns the first playlist in quality order whose quality equals the requested value, or
		// null if none does.
		while (mediaPlaylist == null && mediaPlaylistIterator.hasNext()) {
			MediaPlaylist mediaQualityPlaylist = mediaPlaylistIterator.next();
			if (mediaQualityPlaylist.getMediaQuality() == mediaQuality) {
				mediaPlaylist = mediaQualityPlaylist;
			}
		}
		return mediaPlaylist;
	}

	/**
	 * @return the playlist matching track type, quality and url fragment (bootstrap info id/url).
	 */
	public MediaPlaylist getMediaPlaylist(TrackType trackType, int mediaQuality, String urlFragment) {
		MediaPlaylist mediaPlaylist = null;
		Iterator<MediaPlaylist> mediaPlaylistIterator = getMediaPlaylists(trackType).iterator();
		while (mediaPlaylist == null && mediaPlaylistIterator.hasNext()) {
			MediaPlaylist mediaQualityPlaylist = mediaPlaylistIterator.next();
			// urlFragment must not be null, because equals is called on it. A playlist with a null
			// fragment simply fails to match.
			if (mediaQualityPlaylist.getMediaQuality() == mediaQuality && urlFragment.equals(mediaQualityPlaylist.getUrlFragment())) {
				mediaPlaylist = mediaQualityPlaylist;
			}
		}
		return mediaPlaylist;
	}

	public List<MediaPlaylist> getVideoMediaPlaylists() {
		return getMediaPlaylists(TrackType.VIDEO);
	}

	public List<MediaPlaylist> getAudioMediaPlaylists() {
		return getMediaPlaylists(TrackType.AUDIO);
	}

	public List<MediaPlaylist> getMediaPlaylists(TrackType trackType) {
		List<MediaPlaylist> playlists = mediaPlaylists.get(trackType);
		if (playlists == null) {
			playlists = new ArrayList<MediaPlaylist>();
			mediaPlaylists.put(trackType, playlists);
		}

		// Sorting happens on every read, so playlists added directly to a returned list are put in
		// order the next time that list is requested.
		Collections.sort(playlists, MediaPlaylist.BY_QUALITY);

		return playlists;
	}

	public String getBaseUrl() {
		String bUrl;
		// Without an explicit base URL, the value comes from getUrl, so after a redirect it is
		// derived from the redirect URL instead of the original one.
		if (!isBaseUrlExplicitelySet()) {
			bUrl = MediaPlaylist.oneStepUpThePath(getUrl());
		} else {
			bUrl = MediaPlaylist.removeTrailingSlash(baseUrl);
		}
		return bUrl;
	}

	public void setBaseUrl(final String baseUrl) {
		this.baseUrl = baseUrl;
		setBaseUrlExplicitelySet(true);
	}

	public String getUrl() {
		String retVal;
		switch (getMediaType()) {
			case HLS:
			case HSS:
			case HDS:
			case MPEG_DASH:
				// For the four listed media types a redirect takes precedence; any other value
				// reaches default and returns the stored url.
				if (isRedirected()) {
					retVal = getRedirectUrl();
				} else {
					retVal = url;
				}
			break;
			default:
				retVal = this.url;
		}
		return retVal;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public boolean isRedirected() {
		return isRedirected;
	}

	public void setRedirected(boolean redirected) {
		isRedirected = redirected;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		// Setting a redirect URL also marks the playlist as redirected, so getUrl and getBaseUrl
		// switch to it at once.
		setRedirected(true);
		this.redirectUrl = redirectUrl;
	}

	public long getTimeScale() {
		return timeScale;
	}

	public void setTimeScale(long timeScale) {
		this.timeScale = timeScale;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public Map<String, BootstrapInfo> getBootstrapInfoMap() {
		return bootstrapInfoMap;
	}

	public void addBootstrapInfoUrl(String aBootstrapInfoId, boolean aIsHref, String aUrlFrag) {
		// The id must already be registered with createBootstrapInfo, because getBootstrapInfo
		// returns null for an unknown id and the next line dereferences it. This call sets the
		// href flag when aIsHref is true and the url flag otherwise, and it clears neither.
		BootstrapInfo bootstrapInfo = getBootstrapInfo(aBootstrapInfoId);
		bootstrapInfo.setUrlFragment(aUrlFrag);
		if (aIsHref) {
			bootstrapInfo.setHref(aIsHref);
		} else {
			bootstrapInfo.setUrl(true);
		}
		getBootstrapInfoMap().put(aBootstrapInfoId, bootstrapInfo);
	}

	public void setBootstrapInfoBoxes(String aBootstrapInfoId, List<AbstBootstrapInfoBox> aBoxes) {
		// The same precondition applies: the id must have been created first.
		getBootstrapInfo(aBootstrapInfoId).setBootstrapInfoBoxes(aBoxes);
	}

	public void createBootstrapInfo(String bootstrapInfoId) {
		BootstrapInfo bootstrapInfo = new BootstrapInfo();
		// Replaces any earlier entry with the same id, discarding its fragment, flags and boxes.
		getBootstrapInfoMap().put(bootstrapInfoId, bootstrapInfo);
	}

	public BootstrapInfo getBootstrapInfo(String bootstrapInfoId) {
		return getBootstrapInfoMap().get(bootstrapInfoId);
	}

	protected BootstrapInfo getBootstrapInfo(MediaPlaylist mediaPlaylist) {
		return getBootstrapInfo(mediaPlaylist.getBootstrapInfoId());
	}

	public boolean isBaseUrlExplicitelySet() {
		return isBaseUrlExplicitelySet;
	}

	public void setBaseUrlExplicitelySet(boolean aIsBaseUrlExplicitelySet) {
		this.isBaseUrlExplicitelySet = aIsBaseUrlExplicitelySet;
	}

	public long getMediaDurationMillis() {
		return mediaDurationMillis;
	}

	/**
	 * @param mediaDurationMillisecs Set the maximum duration of all media tracks in this playlist in milliseconds
	 */
	public void setMediaDurationMillis(long mediaDurationMillisecs) {
		this.mediaDurationMillis = mediaDurationMillisecs;
	}

	/**
	 *
	 * @return the total duration in the timeunit (s, ms, ...) of the media type determined by {@link #getMediaType()}
     */
	public long getDuration() {
		return duration;
	}

	/**
	 *
	 * @param duration Set the total duration in the timeunit (s, ms, ...) of the media type determined by {@link #getMediaType()}
     */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	public StreamType getStreamType() {
		return streamType;
	}

	public void setStreamType(StreamType streamType) {
		this.streamType = streamType;
	}

	public boolean treatAsVideoIfAudioOnly() {
		List<MediaPlaylist> videoPlaylists = getVideoMediaPlaylists();
		List<MediaPlaylist> audioPlaylists = getAudioMediaPlaylists();
		// Only when there is no video playlist and at least one audio playlist are the audio
		// playlists retyped as VIDEO, moved into the stored video list and removed from the audio
		// list. The return value tells the caller whether this happened.
		if (videoPlaylists.isEmpty() && !audioPlaylists.isEmpty()) {
			for (MediaPlaylist audioPlaylist : audioPlaylists) {
				audioPlaylist.setTrackType(TrackType.VIDEO);
				videoPlaylists.add(audioPlaylist);
			}
			audioPlaylists.clear();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bootstrap state for one id: where its data comes from (a URL fragment flagged as href or
	 * url, or inline base64) and the bootstrap boxes set for it.
	 */
	public class BootstrapInfo  {
		private String urlFragment;
		private List<AbstBootstrapInfoBox> bootstrapInfoBoxes;
		private boolean isHref = false;
		private boolean isUrl = false;
		private boolean inLineBase64 = false;

		public List<AbstBootstrapInfoBox> getBootstrapInfoBoxes() {
			return bootstrapInfoBoxes;
		}

		public void setBootstrapInfoBoxes(List<AbstBootstrapInfoBox> bootStrapInfoBoxes) {
			this.bootstrapInfoBoxes = bootStrapInfoBoxes;
		}

		public String getUrlFragment() {
			return urlFragment;
		}

		public void setUrlFragment(String urlFragment) {
			this.urlFragment = urlFragment;
		}

		public boolean isHref() {
			return isHref;
		}

		public void setHref(boolean isHref) {
			this.isHref = isHref;
		}

		public boolean isUrl() {
			return isUrl;
		}

		public void setUrl(boolean isUrl) {
			this.isUrl = isUrl;
		}

		public boolean isInLineBase64() {
			return inLineBase64;
		}

		public void setInLineBase64(boolean inLineBase64) {
			this.inLineBase64 = inLineBase64;
		}

		public String toString() {
			final StringBuilder sb = new StringBuilder("BootstrapInfo{");
			sb.append("urlFragment='").append(urlFragment).append('\'');
			sb.append(", isHref=").append(isHref);
			sb.append(", isUrl=").append(isUrl);
			sb.append(", inLineBase64=").append(inLineBase64);
			sb.append(", bootstrapInfoBoxes=").append(bootstrapInfoBoxes);
			sb.append('}');
			return sb.toString();
		}

		public boolean isLoaded() {
			// Counts as loaded unless it is href- or url-based and has no boxes yet. An href entry
			// with null or empty boxes is not loaded, while an entry with neither flag, such as an
			// inline one, is loaded even with no boxes.
			boolean isNOTLoaded = (isHref() || isUrl())
								 && (getBootstrapInfoBoxes() == null || getBootstrapInfoBoxes().size() == 0);

			return !isNOTLoaded;
		}
	}
}
