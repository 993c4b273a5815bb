/* Stand-in for the load-test host's HTTP execution (the host is not available here). */
package com.brinoro.task.tasks.newhttp.util;

import com.brinoro.task.api.TaskRuntime;
import com.brinoro.task.tasks.newhttp.HttpContext;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public class HttpExecuteUtil {

	/**
	 * Executes the request with the given timeouts in ms (0: none). The response body is left for
	 * the caller to read.
	 */
	public static int execute(HttpClient client, HttpMethod method, HttpContext context, TaskRuntime runtime,
			int connectTimeout, int readTimeout) throws IOException {
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeout);
		method.getParams().setSoTimeout(readTimeout);
		runtime.log(10000, "HTTP {0} {1}", method.getName(), method.getURI());
		return client.executeMethod(method);
	}
}
