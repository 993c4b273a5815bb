/* Stand-in for the load-test host's HTTP context (the host is not available here). */
package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.api.TaskRuntime;
import com.brinoro.task.tasks.newhttp.auth.PreemtiveDigestAuthHandler;
import com.brinoro.task.tasks.newhttp.connection.PureConnectionManager;
import com.ideit.net.http.HttpResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * The HTTP settings and client of one runtime, kept in a runtime attribute. No common request
 * headers and no digest authentication are configured here.
 */
public class HttpContext {

	private static final String HTTP_CONTEXT_ATTRIBUTE = "HTTP_CONTEXT";

	private final HttpClient httpClient = createHttpClient();
	private HttpResponse lastResponse;

	public static HttpContext getHttpContext(TaskRuntime runtime) {
		return (HttpContext) runtime.getAttribute(HTTP_CONTEXT_ATTRIBUTE);
	}

	public static void setHttpContext(TaskRuntime runtime, HttpContext httpContext) {
		runtime.setAttribute(HTTP_CONTEXT_ATTRIBUTE, httpContext);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public HttpClient createHttpClient() {
		return new HttpClient(new PureConnectionManager());
	}

	public void addRequestHeaders(HttpMethod method) {
	}

	public PreemtiveDigestAuthHandler getPreemtiveDigestAuthHandler(HttpMethod method) {
		return null;
	}

	public void setLastResponse(HttpResponse lastResponse) {
		this.lastResponse = lastResponse;
	}
}
