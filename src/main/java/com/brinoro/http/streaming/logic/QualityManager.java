package com.brinoro.http.streaming.logic;

import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;

import java.util.Iterator;
import java.util.List;

/**
 * Recommends quality shifts based on the measured download kbitrate of segments.
 *
 */
public class QualityManager {

	private HttpStreamingLog log;
	
	private int currentQuality;
	private int maxQuality;
	private int numExceedingsToShift;
	     // Threshold if quality should be reduced.
	private int lowerKbitrateThreshold;
	     // Threshold if quality should be increased.
	private int upperKbitrateThreshold;

	     // How often the lower threshold has been exceeded.
	private int numExceedingsLower;
	     // How often the upper threshold has been exceeded.
	private int numExceedingsUpper;

	/**
	 * Initialize QualityManager.
	 * @param log The log object.
	 * @param maxQuality Highest available quality / kbitrate is recommended.
	 * @param currentQuality Starting quality / kbitrate is recommended.
	 * @param numExceedingsToShift Number of times too high or too low kbitrate measured before
	 *        quality is switched.
	 * @param expectedKbitrate Kbitrate the quality manager assumes is available for one segment.
	 *        A typical value would be the kbitrate of the current quality.
	 * @param downshiftThreshold Percentage value. 20 means quality will be reduced if the
	 *        received kbitrate is 20% below expectedKbitrate (for numExceedingsToShift times).
	 * @param upshiftThreshold Percentage value. 10 means quality will be increased if the
	 *        received kbitrate is 10% above expectedKbitrate (for numExceedingsToShift times). 
	 */
	public QualityManager(HttpStreamingLog log, int maxQuality, int currentQuality,
				 int numExceedingsToShift, int expectedKbitrate,
			     int downshiftThreshold, int upshiftThreshold) {
		this.log = log;
		this.maxQuality = maxQuality;
		this.currentQuality = currentQuality;
		this.numExceedingsToShift = numExceedingsToShift;
		lowerKbitrateThreshold = expectedKbitrate * (100 - downshiftThreshold) / 100;
		upperKbitrateThreshold = expectedKbitrate * (100 + upshiftThreshold) / 100;
		numExceedingsLower = 0;
		numExceedingsUpper = 0;
	}
	
	
	/**
	 * Reports the performance of downloading one segment.
	 * @param bits The number of bits that have been downloaded with the current quality setting.
	 * @param readTimeMillis The number of milliseconds the download took; 0 counts as 1.
	 */
	public void reportSegmentResult(int bits, int readTimeMillis) {
		long kbitrate = bits / (readTimeMillis == 0 ? 1 : readTimeMillis);
		if (kbitrate > upperKbitrateThreshold) {
			++numExceedingsUpper;
		} else {
			numExceedingsUpper = 0;
		}
		if (kbitrate < lowerKbitrateThreshold) {
			++numExceedingsLower;
		} else {
			numExceedingsLower = 0;
		}
		if (log.isDebug()) {
			log.debug("QualityManager: bits={0}, readTimeMillis={1}, kbitrate={2}, "
				+ "numExceedingsLower={3}, numExceedingsUpper={4}",
				bits, readTimeMillis, kbitrate, numExceedingsLower, numExceedingsUpper);
		}
	}
	
	public Integer recommendNewQuality(MasterPlaylist masterPlaylist) {
		List<MediaPlaylist> mediaPlaylists = masterPlaylist.getVideoMediaPlaylists();
		Integer newQuality = null;
		if ((numExceedingsUpper >= numExceedingsToShift) && (currentQuality < maxQuality)) {
			for (MediaPlaylist mediaPlaylist: mediaPlaylists) {
				if (mediaPlaylist.getMediaQuality() > currentQuality) {
					newQuality = mediaPlaylist.getMediaQuality();
					break;
				}
			}
		} else if (numExceedingsLower >= numExceedingsToShift) {
			for (int i = mediaPlaylists.size() - 1; i >= 0; --i) {
				if (mediaPlaylists.get(i).getMediaQuality() < currentQuality) {
					newQuality = mediaPlaylists.get(i).getMediaQuality();
					break;
				}
			}
		}
		return newQuality;
	}
	
	public void updateCurrentQuality(int currentQuality) {
		this.currentQuality = currentQuality;
		numExceedingsLower = 0;
		numExceedingsUpper = 0;
	}


	public int getCurrentQuality() {
		return currentQuality;
	}
	
	
	public String toString() {
		return "QualityManager{"
				+ "maxQuality=" + maxQuality + ", numExceedingsToShift=" + numExceedingsToShift
				+ ", lowerKbitrateThreshold=" + lowerKbitrateThreshold
				+ ", upperKbitrateThreshold=" + upperKbitrateThreshold + "}";
	}
	

	
}
