package com.brinoro.http.streaming.playlist;

import com.brinoro.http.streaming.logic.HttpStreamingException;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * MediaUtil.java
 * <p/>
 * Helper class with common utility methods to deal with time unit calculations and
 * text substitutions
 */
public class MediaUtil {
	/**
	 * BigInteger keeps intermediate products such as units * 1000 from overflowing long.
	 */
	private final static BigInteger ONE_THOUSAND = BigInteger.valueOf(1_000);

	/**
	 * Truncates toward zero: 180000 units at scale 90000 gives 2000 ms. Scale 0 throws
	 * ArithmeticException, as does a result outside the long range (from longValueExact).
	 */
	public static long timeUnitsToMillis(long timeUnits, long timeScale) {
		BigInteger millis = BigInteger.valueOf(timeUnits).multiply(ONE_THOUSAND).divide(BigInteger.valueOf(timeScale));
		return millis.longValueExact();
	}

	/**
	 * Inverse of timeUnitsToMillis: 2000 ms at scale 90000 gives 180000 units. It truncates the
	 * same way and throws on overflow.
	 */
	public static long millisToTimeUnits(long timeInMillis, long timeScale) {
		BigInteger timeUnits = BigInteger.valueOf(timeInMillis).multiply(BigInteger.valueOf(timeScale)).divide(ONE_THOUSAND);
		return timeUnits.longValueExact();
	}

	/**
	 * Returns one time unit in nanoseconds.
	 * This is calculated from the time stamp scale, which defines a fractional second. In case
	 * we have a time stamp scale of 10000, one second is 1*10^9 nanoseconds, so one time unit
	 * is 10^9 / timeUnitScale nanoseconds.
	 *
	 * @param timeScale the time stamp scale value of the stream
	 * @return 1 time stamp in nanoseconds, rounded to long
	 */
	public static long oneTimeUnitInNanosecs(long timeScale) {
		// Scale 0 throws ArithmeticException, and any scale above 10^9 yields 0.
		return 1_000_000_000l / timeScale;
	}

	/**
	 * Replaces the first occurrence of each $<marker>[%<format>]$ in the given template string
	 * by the corresponding replacement object, formatting it as defined in the format
	 * string (if specified).
	 *
	 * @param template are markers like $time$ or $bandwidth$
	 * @param replacements substitution text
	 * @return this template with the markers replaced by the corresponding replacement
	 *         string
	 */
	public static String substitute(String template, String[] markers, Object[] replacements) {
		// Markers are applied in array order, each at most once. Text inserted by an earlier
		// replacement can therefore be matched by a later marker.
		if (markers.length != replacements.length) {
			throw new RuntimeException("Internal error: MediaUtil.substitute(String template, String[] markers, String[] replacements): aMarkers.length != aReplacements.length!");
		}

		String stringWithSubstitutions;

		stringWithSubstitutions = template;
		for (int i = 0; i < markers.length; i++) {
			stringWithSubstitutions = MediaUtil.substitute(stringWithSubstitutions, markers[i], replacements[i]);
		}

		return stringWithSubstitutions;
	}

	/**
	 * Replaces the first occurrence of $<marker>[%<format>]$ in the given template string
	 * by the corresponding replacement object, formatting it as defined in the format
	 * string (if specified).
	 *
	 * @param templateString is a url template like in $time$ or $bandwidth$
	 * @param marker  is the name of the string to be replaced. It should not contain the $ signs.
	 * @param replacement is the substitution text
	 * @return this template with the marker replaced by the corresponding replacement
	 *         string
	 */
	public static String substitute(String templateString, String marker, Object replacement) {
		int beginMarker;            // position in template string where the marker begins
		int endMarker;              // position in template string of the closing $ of the marker
		String beforeMarker;        // substring of 'templateString' before the marker
		String afterMarker;         // substring of 'templateString' after marker
		String markerWithFormat;    // marker with formatting string

		// Matches any marker starting with this name, so "time" also matches "$timeline$".
		beginMarker = templateString.indexOf("$" + marker);
		if (beginMarker >= 0) {

			// There is a marker

			endMarker = templateString.indexOf('$', beginMarker + 1);
			// Without a closing $, the template is returned unchanged.
			if (endMarker > 0) {

				// There is an end marker

				beforeMarker = templateString.substring(0, beginMarker);
				markerWithFormat = templateString.substring(beginMarker, endMarker + 1);
				afterMarker = templateString.substring(endMarker + 1);

				int percPos = markerWithFormat.indexOf('%');
				// The format runs from % up to the closing $: "$Number%05d$" with 7 gives "00007".
				// String.format throws if the format does not fit the replacement.
				if (percPos > 0) {

					// There is a format string ...

					// Extract format string
					String formatString = markerWithFormat.substring(percPos, markerWithFormat.length() - 1);

					// Replace marker with formatted replacement
					String replacementStr = String.format(formatString, replacement);
					return beforeMarker + replacementStr + afterMarker;
				} else {

					// There is no format, insert the replacement without formatting

					return beforeMarker + replacement + afterMarker;
				}
			}
		}

		return templateString;
	}

	public static long getSegmentDurationMsEstimate(MediaPlaylist mediaPlaylist) {
		long averageDurationMs = mediaPlaylist.getTargetDurationMillis();
		// Target durations of 100 ms or less are treated as unusable. If the segments also total
		// 0, for example because there are none, the original target is returned.
		if (averageDurationMs <= 100) {
			// fallback for some broken streams: average the segment durations
			long totalPlaylistDurationMs = 0;
			int numSegments = 0;
			for (MediaSegment mediaSegment : mediaPlaylist.getMediaSegments()) {
				totalPlaylistDurationMs += mediaSegment.getDurationMillis();
				numSegments++;
			}
			if (totalPlaylistDurationMs > 0) {
				// numSegments is at least 1 whenever the total is positive, so this division
				// cannot be by zero.
				averageDurationMs = totalPlaylistDurationMs / numSegments;
			}
		}
		return averageDurationMs;
	}

	public static String combineURLs(String contextURL, String url) {
		try {
			// A url that is already absolute replaces contextURL entirely. A malformed url becomes
			// an HttpStreamingException.
			return new URL(new URL(contextURL), url).toExternalForm();
		} catch (MalformedURLException e) {
			throw new HttpStreamingException("invalid URL: contextURL=" + contextURL + ", url=" + url);
		}
	}
}
