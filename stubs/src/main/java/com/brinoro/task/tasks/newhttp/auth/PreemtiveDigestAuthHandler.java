/* Stand-in for the load-test host's digest authentication (the host is not available here). */
package com.brinoro.task.tasks.newhttp.auth;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Adds digest authentication to a request before it is sent.
 */
public interface PreemtiveDigestAuthHandler {

	void processBeforeRequest(HttpMethod method);
}
