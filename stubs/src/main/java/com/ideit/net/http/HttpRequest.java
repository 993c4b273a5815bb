/* Stand-in for the load-test host's HTTP request record (the host is not available here). */
package com.ideit.net.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A request as the host keeps it with a task's result.
 */
public class HttpRequest {

	private final String method;
	private final String url;
	private String queryString;
	private final List<String[]> headers = new ArrayList<String[]>();

	public HttpRequest(String method, String url) {
		this.method = method;
		this.url = url;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}
}
