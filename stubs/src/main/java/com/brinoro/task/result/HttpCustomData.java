/* Stand-in for the load-test host's result data (the host is not available here). */
package com.brinoro.task.result;

import com.ideit.net.http.HttpRequest;
import com.ideit.net.http.HttpResponse;

/**
 * The request and response of a task's last HTTP call, kept with its result.
 */
public class HttpCustomData {

	private HttpRequest requestData;
	private HttpResponse responseData;

	public void setRequestData(HttpRequest requestData) {
		this.requestData = requestData;
	}

	public void setResponseData(HttpResponse responseData) {
		this.responseData = responseData;
	}
}
