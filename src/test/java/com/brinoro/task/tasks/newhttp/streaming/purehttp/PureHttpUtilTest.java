/*
 * Checks PureHttpUtil.assertExpectedResponseCodes against results built with just a response code
 * and a URL: without an expected list only codes below 400 pass, a listed 4xx passes but marks its
 * result as an expected failure, and every unexpected result is named in one exception message.
 */
package com.brinoro.task.tasks.newhttp.streaming.purehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinoro.task.api.TaskExecuteException;
import com.ideit.net.http.HttpResponse;

import org.junit.Test;

public class PureHttpUtilTest {

	@Test
	public void withoutExpectedCodesOnlyCodesBelow400Pass() throws Exception {
		// A null or blank list falls back to accepting codes below 400, such as 302 and 200.
		PureHttpUtil.assertExpectedResponseCodes(null, result(302, "u0"));
		PureHttpUtil.assertExpectedResponseCodes(" ", result(200, "u0"));
		assertUnexpected("Unexpected response code 404. Expected null:\nURL: u1", null, result(200, "u0"), result(404, "u1"));
	}

	@Test
	public void listedCodesPassAndListed4xxAreExpectedFailures() throws Exception {
		PureHttpResult notFound = result(404, "u1");
		PureHttpResult ok = result(200, "u0");
		// Spaces are trimmed and the non-number x is skipped without error.
		PureHttpUtil.assertExpectedResponseCodes("200, 404,x", ok, notFound);
		assertTrue(notFound.isExpectedFailure());
		assertFalse(ok.isExpectedFailure());

		// Both unexpected results appear in the order given, joined by a newline, while the 200
		// between them passes; the expected list is shown as 200,404.
		assertUnexpected("Unexpected response code 302. Expected 200,404:\nURL: u2\nUnexpected response code 500. Expected 200,404:\nURL: u3",
				"200,404", result(302, "u2"), result(200, "u0"), result(500, "u3"));
	}

	private static void assertUnexpected(String message, String expected, PureHttpResult... results) {
		try {
			PureHttpUtil.assertExpectedResponseCodes(expected, results);
			fail();
		} catch (TaskExecuteException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Builds a result whose response has only a code and URL set, with null as the constructor
	 * argument.
	 */
	private static PureHttpResult result(int code, String url) {
		HttpResponse response = new HttpResponse();
		response.setResponseCode(code, "");
		response.setURLString(url);
		PureHttpResult result = new PureHttpResult(null);
		result.setHttpResponse(response);
		return result;
	}
}
