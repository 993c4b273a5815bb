/*
 * Response data that keeps the raw HttpResponse of a request and serves the content bytes and
 * content string directly from it. The factory presets only the call start time; the caller sets
 * the timing, size and code fields later.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.ideit.net.http.HttpResponse;
import com.brinoro.http.streaming.logic.HttpResponseData;

public class HttpResponseDataImpl extends HttpResponseData {
	
	private HttpResponse response;

	
	public static HttpResponseDataImpl createResponseWithCallStartTime(long callStartTime) {
		HttpResponseDataImpl httpResponseData = new HttpResponseDataImpl();
		httpResponseData.setCallStartTime(callStartTime);
		return httpResponseData;
	}


	private HttpResponse getResponse() {
		return response;
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}

	@Override
	public byte[] getContentByteArray() {
		return getResponse().getData();
	}

	@Override
	public String getContentString() {
		return getResponse().getContent();
	}
	
	
}
