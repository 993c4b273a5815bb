/*
 * Describes one outgoing HTTP request to HttpCaller. It holds a URL built from a base and an
 * optional query, an expected response code string that defaults to "200", a media quality, a
 * save-content flag, a load start time and optional headers. The request method is always GET.
 */
package com.brinoro.http.streaming.logic;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestData {
	private static final String GET_METHOD = "GET";

    private String url;
    private String responseCodes = "200";
    private int mediaQuality;
    private boolean saveContent;
    private long loadStartTime;

    private Map<Object, Object> headers;

    private String requestMethod = GET_METHOD;

	public String getUrl() {
		return url;
	}
	/**
	 * Only the base is trimmed, and the query goes in verbatim after '?'. A base of " a/b " with
	 * the query "x=1" gives "a/b?x=1". A null or empty query leaves just "a/b".
	 */
	public void setUrlFromParts(String baseUrl, String queryString) {
		if (queryString != null && !queryString.isEmpty()) {
			url = baseUrl.trim() + '?' + queryString;
		}
		else {
			url = baseUrl.trim();
		}
	}
	public String getResponseCodes() {
		return responseCodes;
	}
	public void setResponseCodes(String responseCodes) {
		this.responseCodes = responseCodes;
	}
	public int getMediaQuality() {
		return mediaQuality;
	}
	public void setMediaQuality(int mediaQuality) {
		this.mediaQuality = mediaQuality;
	}
	public boolean getSaveContent() {
		return saveContent;
	}
	public void setSaveContent(boolean saveContent) {
		this.saveContent = saveContent;
	}
	public long getLoadStartTime() {
		return loadStartTime;
	}
	public void setLoadStartTime(long loadStartTime) {
		this.loadStartTime = loadStartTime;
	}
	
    /**
     * Returns null until the first addHeader call creates the map.
     */
    public Map<Object, Object> getHeaders() {
		return headers;
	}
	/**
	 * Adding the same key again replaces the earlier value.
	 */
	public void addHeader(String key, String value) {
		if (headers == null) { headers = new HashMap<>(); }
        headers.put(key, value);
	}
	
	/**
	 * Always returns GET; this class has no setter for the method.
	 */
	public String getRequestMethod() {
		return requestMethod;
	}
}
