/*
 * Holds the outcome of a single HTTP call: the body as bytes or text, the response code, the
 * call's start and stop times, byte counts, time to first byte, media quality and bits, and flags
 * for redirects and expected failures. It is a plain mutable holder: setters store their arguments
 * without checks, and only the redirect setter has a side effect.
 */
package com.brinoro.http.streaming.logic;

	public class HttpResponseData {
		
		private byte[] contentByteArray;
		private String contentString;
		private int mediaQuality;
		private int bits;
		private int responseCode;
		/**
		 * The class keeps these as raw longs and never computes a duration itself, so callers
		 * subtract the start from the stop time.
		 */
		private long callStopTime, callStartTime;		
		private String redirectUrl;
		/**
		 * Becomes true on any call to setRedirectUrl, even with a null URL, and nothing in this
		 * class sets it back to false.
		 */
		private boolean isRedirected = false;
		private boolean isExpectedFailure = false;
		private long bytesRead, bytesWritten, ttfb;


		public byte[] getContentByteArray() {
			return contentByteArray;
		}

		/**
		 * Stores the caller's array reference, not a copy, so later writes to that array show
		 * through getContentByteArray.
		 */
		public void setContentByteArray(byte[] contentAsByteArray) {
			this.contentByteArray = contentAsByteArray;
		}

		public String getContentString() {
			return contentString;
		}

		public void setContentString(String contentString) {
			this.contentString = contentString;
		}

		public int getMediaQuality() {
			return mediaQuality;
		}

		public void setMediaQuality(int mediaQuality) {
			this.mediaQuality = mediaQuality;
		}

		public int getBits() {
			return bits;
		}

		public void setBits(int bits) {
			this.bits = bits;
		}

		public long getBytesRead() {
			return bytesRead;
		}

		public void setBytesRead(long bytesRead) {
			this.bytesRead = bytesRead;
		}

		public long getBytesWritten() {
			return bytesWritten;
		}

		public void setBytesWritten(long bytesWritten) {
			this.bytesWritten = bytesWritten;
		}

		public long getTtfb() {
			return ttfb;
		}

		public void setTtfb(long ttfb) {
			this.ttfb = ttfb;
		}

		public long getCallStopTime() {
			return callStopTime;
		}

		public void setCallStopTime(long callStopTime) {
			this.callStopTime = callStopTime;
		}

		public long getCallStartTime() {
			return callStartTime;
		}

		public void setCallStartTime(long callStartTime) {
			this.callStartTime = callStartTime;
		}

		/**
		 * Marks the response as redirected whatever value is passed, so isRedirected() is true
		 * from here on for this object.
		 */
		public void setRedirectUrl(String redirectUrl) {
			isRedirected = true;
			this.redirectUrl = redirectUrl;
		}

		public String getRedirectUrl() {
			return redirectUrl;
		}

		public boolean isRedirected() {
			return isRedirected;
		}

		public boolean isExpectedFailure() {
			return isExpectedFailure;
		}
		
		public void setExpectedFailure(boolean expectedFailure) {
			isExpectedFailure = expectedFailure;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}
	}
