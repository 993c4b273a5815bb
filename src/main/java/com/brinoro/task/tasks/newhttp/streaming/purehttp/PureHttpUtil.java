/*
 * Runs streaming HTTP GET requests through Commons HttpClient and reports each outcome to a
 * TaskResultHandler. Each PureHttpMethod must first pass through initializeHttpMethod, which
 * attaches a PureGetMethod carrying its headers and preemptive digest auth. executeReqest then
 * executes it, times the first byte, turns the body into an HttpResponse, releases the connection
 * and reports. Segment batches run through a per-runtime PureHttpContext. Failures are stored on
 * each PureHttpResult and rethrown during reporting. assertExpectedResponseCodes checks status
 * codes against a comma-separated list.
 */
package com.brinoro.task.tasks.newhttp.streaming.purehttp;

import com.ideit.net.http.HttpRequest;
import com.ideit.net.http.HttpResponse;
import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.api.TaskRuntime;
import com.brinoro.task.api.TaskTimeoutException;
import com.brinoro.task.result.HttpCustomData;
import com.brinoro.task.tasks.newhttp.HttpContext;
import com.brinoro.task.tasks.newhttp.HttpTask;
import com.brinoro.task.tasks.newhttp.auth.PreemtiveDigestAuthHandler;
import com.brinoro.task.tasks.newhttp.connection.PureConnectionManager;
import com.brinoro.task.tasks.newhttp.util.HttpExecuteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class PureHttpUtil {

	/**
	 * Read once at class load and false by default; when true, manifest requests use a dedicated
	 * client from PureHttpContext instead of the HttpContext client.
	 */
	private static final boolean SEPARATE_MANIFEST_CONNECTION = Boolean.valueOf(System.getProperty("brinoro.http-streaming.manifest-conn", "false"));
	
	/**
	 * Creates and binds an HttpContext on first use, so every later call for the same runtime gets
	 * the same instance.
	 */
	public static HttpContext getHttpContext(TaskRuntime runtime) {
		HttpContext cntx = HttpContext.getHttpContext(runtime);
		if (cntx == null) {
			cntx = new HttpContext();
			HttpContext.setHttpContext(runtime, cntx);
		}
		return cntx;
	}

	/**
	 * With the flag on, this creates the runtime's PureHttpContext on demand, just as
	 * executeSegmentRequests does, so both paths share one context.
	 */
	public static PureHttpResult executeManfiestRequest(TaskRuntime runtime, TaskResultHandler resultHandler, 
			HttpContext httpContext, PureHttpMethod pureHttpMethod) throws TaskExecuteException {
		if (!SEPARATE_MANIFEST_CONNECTION) {
			return executeReqest(runtime, resultHandler, httpContext, httpContext.getHttpClient(), pureHttpMethod);
		}
		
		PureHttpContext pureHttpContext = PureHttpContext.getContext(runtime);
		if (pureHttpContext == null) {
			pureHttpContext = PureHttpContext.createContext(runtime, resultHandler, httpContext);
		}
		HttpClient manifestHttpClient = pureHttpContext.getOrCreateManifestHttpClient();
		return executeReqest(runtime, resultHandler, httpContext, manifestHttpClient, pureHttpMethod);
	}
	
	/**
	 * Execute an HTTP request for a PureHttpMethod.
	 */
	public static PureHttpResult executeReqest(TaskRuntime runtime, TaskResultHandler resultHandler, 
			HttpContext httpContext, HttpClient httpClient, PureHttpMethod pureHttpMethod) throws TaskExecuteException {
		// Relies on initializeHttpMethod having attached the HttpMethod to pureHttpMethod.
		HttpMethod httpMethod = pureHttpMethod.getHttpMethod();
		PureHttpResult pureHttpResult = new PureHttpResult(httpMethod);
		
		try {
			// TTFB spans the execute call only, which ends once the status line and headers are
			// in; the body is read afterwards in doCreateResponse.
			long time0 = System.currentTimeMillis();
			int timeout = resultHandler.getExecuteTimeout();
			HttpExecuteUtil.execute(httpClient, httpMethod, httpContext, runtime, timeout, timeout);
			pureHttpResult.setTTFB(System.currentTimeMillis() - time0);

			pureHttpResult.setHttpResponse(doCreateResponse(runtime, httpClient, pureHttpMethod));
		} catch (InterruptedIOException e) {
			String msg = "HTTP request timeout, url="+pureHttpMethod.getUrl()+": " + e.getMessage();
			pureHttpResult.setExecuteException(new TaskTimeoutException(msg));
			return pureHttpResult;
		} catch (UnsupportedEncodingException e) {
			pureHttpResult.setExecuteException(new TaskTimeoutException("Unsupported encoding: " + e.getMessage()));
			return pureHttpResult;
		} catch (IOException e) {
			pureHttpResult.setExecuteException(new TaskExecuteException(e.toString(), e));
			return pureHttpResult;
		} 
		finally {
			// Runs on success and after each catch. The connection is released first, then
			// setResultData rethrows any stored exception. That throw replaces the catch block's
			// return, so a failed request always ends in an exception.
			if (httpMethod != null)
	        	httpMethod.releaseConnection();
			setResultData(runtime, resultHandler, pureHttpResult);
		}
		
		return pureHttpResult;
	}

	/**
	 * Runs the audio and video batches with the handler's timeout, then reports the totals. A
	 * TaskExecuteException, whether from execute or rethrown from a stored failure, first clears
	 * the shared context's last response.
	 */
	public static PureSegmentResults executeSegmentRequests(TaskRuntime runtime, TaskResultHandler resultHandler, 
			HttpContext httpContext, PureHttpMethod[] audioMethods, PureHttpMethod[] videoMethods) 
					throws TaskExecuteException {
		PureHttpContext pureHttpContext = PureHttpContext.getContext(runtime);
		if (pureHttpContext == null) {
			pureHttpContext = PureHttpContext.createContext(runtime, resultHandler, httpContext);
		}
		try {
			PureSegmentResults pureSegmentResults = pureHttpContext
					.execute(audioMethods, videoMethods, resultHandler.getExecuteTimeout()); 
			setResultData(runtime, resultHandler, pureSegmentResults);
			return pureSegmentResults;
		}
		catch (TaskExecuteException e) {			
			pureHttpContext.getHttpContext().setLastResponse(null);			
			throw e;
		}
	}
	
    /**
     * Copy the configuration of an existing HttpClient into the target
     * HttpClient.
     * @param sourceHttpClient client to copy from
     * @param targetHttpClient client to copy to
     * @return the target HttpClient
     */
    static HttpClient copyHttpClientConfig(HttpClient sourceHttpClient, HttpClient targetHttpClient) {
    	// The local address and proxy are copied only when the source has them, so otherwise the
    	// target keeps its own settings.
    	InetAddress localAddress = sourceHttpClient.getHostConfiguration().getLocalAddress();
    	if (localAddress != null) {
    		targetHttpClient.getHostConfiguration().setLocalAddress(localAddress);
    	}
    	
		String proxyHost = sourceHttpClient.getHostConfiguration().getProxyHost();
		int proxyPort = sourceHttpClient.getHostConfiguration().getProxyPort();
		if (proxyHost != null) {
			targetHttpClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
		}

		/* share the client state (e.g. authentication) */
		targetHttpClient.setState(sourceHttpClient.getState());
		
		targetHttpClient.setParams(sourceHttpClient.getParams());
		
		// The target's connection manager is given the source manager's parameter object, so both
		// managers run with the same settings.
		HttpConnectionManagerParams connParams = sourceHttpClient.getHttpConnectionManager().getParams();
		targetHttpClient.getHttpConnectionManager().setParams(connParams);
				
		return targetHttpClient;
	}
	   
	/**
	 * Works in array order; the first non-GET entry throws, and the entries before it stay
	 * initialized.
	 */
	static void initializeHttpMethods(PureHttpMethod[] pureHttpMethods, HttpContext httpContext) throws TaskExecuteException {
		for (PureHttpMethod pureHttpMethod : pureHttpMethods) {
			initializeHttpMethod(pureHttpMethod, httpContext);
		}			
	}
	
	/**
	 * TTFB comes from the first video result only. Audio results are walked before video, and the
	 * first stored exception in that order is thrown before any counts are reported. Results
	 * without a response are not counted. For example, two audio responses of 1000 bytes and three
	 * video responses of 5000 bytes give 5 transactions, 17000 bytes read and the third video as
	 * the last result.
	 */
	private static void setResultData(TaskRuntime runtime, TaskResultHandler resultHandler, 
			PureSegmentResults pureSegmentResults) throws TaskExecuteException {
		int numTransactions = 0;
		int numBytesRead = 0;
		int numBytesWritten = 0;
		PureHttpResult lastResult = null;
		
		if (pureSegmentResults.getVideoHttpResults().length > 0) {
			try {
				resultHandler.reportTimeToFirstByte(pureSegmentResults.getVideoHttpResults()[0].getTTFB());
			}
			catch (NoSuchMethodError e) {
				// result handler does not provide this method
			}
		}
		
		for (PureHttpResult pureHttpResult : pureSegmentResults.getAudioHttpResults()) {
			if (pureHttpResult.getExecuteException() != null) {
				throw pureHttpResult.getExecuteException();
			}
			HttpResponse response = pureHttpResult.getHttpResponse();
			if (response != null) {
				++numTransactions;
				numBytesRead += response.getBytesRead();
				numBytesWritten += response.getBytesWritten();
				lastResult = pureHttpResult;
			}
		}

		for (PureHttpResult pureHttpResult : pureSegmentResults.getVideoHttpResults()) {
			if (pureHttpResult.getExecuteException() != null) {
				throw pureHttpResult.getExecuteException();
			}
			HttpResponse response = pureHttpResult.getHttpResponse();
			if (response != null) {
				++numTransactions;
				numBytesRead += response.getBytesRead();
				numBytesWritten += response.getBytesWritten();
				lastResult = pureHttpResult;
			}
		}

		resultHandler.reportNumTransactions(numTransactions);
		resultHandler.reportBytesRead(numBytesRead);
		resultHandler.reportBytesWritten(numBytesWritten);
		if (lastResult != null) {
			setLastResult(runtime, resultHandler, lastResult.getHttpMethod(), lastResult.getHttpResponse());
		}
		else {
			// No result had a response: the byte data is cleared, but the custom data keeps
			// whatever it held before.
			resultHandler.setByteData(null);
		}
	}

	/**
	 * Single-request reporting. A null result is ignored, and a result without a response leaves
	 * the handler untouched. Otherwise the response's byte counts are copied onto the result
	 * before it is reported.
	 */
	private static void setResultData(TaskRuntime runtime, TaskResultHandler resultHandler, 
			PureHttpResult pureHttpResult) throws TaskExecuteException {
		if (pureHttpResult == null) return;
		if (pureHttpResult.getExecuteException() != null) {
			throw pureHttpResult.getExecuteException();
		}
		HttpResponse response = pureHttpResult.getHttpResponse();
		if (response != null) {
			pureHttpResult.setBytesRead(response.getBytesRead());
			pureHttpResult.setBytesWritten(response.getBytesWritten());

			setLastResult(runtime, resultHandler, pureHttpResult.getHttpMethod(), pureHttpResult.getHttpResponse());
		}

	}
	/**
	 * Byte data is the response body or null. Custom data becomes null only when both the method
	 * and the response are null; otherwise it holds the rebuilt request and/or the response.
	 */
	private static void setLastResult(TaskRuntime runtime, TaskResultHandler resultHandler, 
			HttpMethod method, HttpResponse resp) {
		if (resp != null) {
	    	resultHandler.setByteData(resp.getData());
		} else {
			resultHandler.setByteData(null);
		}
		if ((resp == null) && (method == null)) {
			resultHandler.setCustomData(null);
			return;
		}
    	HttpCustomData data = new HttpCustomData();
    	if (method != null) {
    		data.setRequestData(createRequest(runtime, method));
    	}
    	if (resp != null) {
    		data.setResponseData(resp);
    	}
    	resultHandler.setCustomData(data);
	}
	
	private static HttpRequest createRequest(TaskRuntime runtime, HttpMethod method) {
		String urlString = "";
    	try {
			urlString = method.getURI().toString();
			int queryStart = urlString.indexOf('?');
			if (queryStart > 0) {
				urlString = urlString.substring(0, queryStart);
			}
		} catch (URIException e) {
			// internal error
			runtime.log(40000, "Internal error: Malformed URL?");
		}
    	HttpRequest req = new HttpRequest(method.getName(), urlString);
    	req.setQueryString(method.getQueryString());
    	// Copies the headers the method holds at call time, which after execution can include
    	// those added while the request was sent.
    	Header[] headers = method.getRequestHeaders();
    	for (Header header: headers) {
    		String name = header.getName();
    		String value = header.getValue();
    		req.addHeader(name, value);
    	}
		return req;
	}
	
	/**
	 * Only GET is accepted. Headers are applied in this order: task headers, then context headers,
	 * then the digest handler, which runs last and so sees the method with every header already
	 * set.
	 */
	public static void initializeHttpMethod(PureHttpMethod pureHttpMethod, HttpContext httpContext) throws TaskExecuteException {

		if (!"GET".equals(pureHttpMethod.getMethodString())) {
			throw new TaskExecuteException("HTTP Method: " + pureHttpMethod.getMethodString() + " not supported.");
		}
		
		HttpMethod httpMethod = new PureGetMethod(pureHttpMethod.getUrl());
		
		pureHttpMethod.setHttpMethod(httpMethod);
		
		KeyValueVector kvv = pureHttpMethod.getHeaders();
		if (kvv != null) {
			for (int j=0; j<kvv.size(); j++) {
				// setRequestHeader replaces an existing header of the same name, so if a key
				// repeats, the last value wins.
				httpMethod.setRequestHeader((String)kvv.keyAt(j), (String)kvv.valueAt(j));
			}
		}
		
		httpContext.addRequestHeaders(httpMethod);
		
		PreemtiveDigestAuthHandler digestHandler = httpContext.getPreemtiveDigestAuthHandler(httpMethod);
		if (digestHandler != null) {
			digestHandler.processBeforeRequest(httpMethod);
		}
	}	
	
    /**
     * This method calls assertExpectedResponseCode on all the results in the param.
     * Appends the messages of all unexpected response codes into one message. If any
     * response code is unexpected, a TaskExecuteException with that message is thrown.
     * @param expectstring
     * @param results
     * @throws TaskExecuteException
     */
    public static void assertExpectedResponseCodes(String expectstring, PureHttpResult... results)
    throws TaskExecuteException {
    	// Every result is checked with no early exit, so the thrown message lists each unexpected
    	// code, one URL per line.
    	boolean isExpected = true;
    	String message = "";
    	boolean isFirst = false;
    	for (PureHttpResult result: results) {
    		isExpected = assertExpectedResponseCode(expectstring, result);
    		if (!isExpected) {
    			// Each result must carry a response, since its code is read directly here and in
    			// assertExpectedResponseCode.
    			String addMessage = "Unexpected response code " + result.getHttpResponse().getResponseCode() + ". Expected " + expectstring + ":" + "\n" + "URL: " + result.getHttpResponse().getURLString();
    			if (isFirst) {
    				message += "\n" + addMessage;
    			} else {
    				
    				message = addMessage;
    				isFirst = true;
    			}
    		}
    	}
    	// isFirst is set once any result had an unexpected response code
    	if (isFirst) {
    		throw new TaskExecuteException(message);
    	}
    }
    
    /**
     * return true of the actual response is in the expected range, otherwise return false
     * @param expectstring
     * @param pureHttpResult
     * @return boolean
     */
    private static boolean assertExpectedResponseCode(String expectstring, PureHttpResult pureHttpResult) {
    	// With a non-blank list, the code must appear among the parsed numbers. For example, "200,
    	// 404,abc" yields [200, 404]: 404 passes and is flagged as an expected failure because it
    	// is 400 or more, while 500 fails. If no token is numeric, every code fails. With a null
    	// or blank list, any code below 400 passes and the expected-failure flag is not touched.
    	boolean isExpected = true;
		List<Integer> expectedCodes = new ArrayList<Integer>();
    	Integer actualResponseCode = pureHttpResult.getHttpResponse().getResponseCode();
    	if ((expectstring != null) && (!"".equals(expectstring.trim()))) {
    		StringTokenizer st= new StringTokenizer(expectstring, ",");
    		while (st.hasMoreTokens()) {
    			String token = st.nextToken().trim();
    			if (token.length() > 0) {
    				try {
    					Integer expectedCode = Integer.parseInt(token);
    					expectedCodes.add(expectedCode);
    				} catch (NumberFormatException nef ) {
    					// skip entries that are not numbers
    				}
    			}
    		}
    		
    		if (!expectedCodes.contains(actualResponseCode)) {
    			isExpected = false;
    		}

    		if (isExpected) {
    			pureHttpResult.setExpectedFailure(actualResponseCode >= 400);
    		}
    	}

    	else {
    		if (actualResponseCode >= 400) {
    			isExpected = false;
    		}
    	}
    	return isExpected;
    }
    
	/**
	 * Builds an HttpResponse from the executed method: status, URL, body handling and then
	 * headers. Byte counts are taken only after the body has been consumed.
	 */
	private static HttpResponse doCreateResponse(TaskRuntime runtime, HttpClient httpClient, 
			PureHttpMethod pureHttpMethod) throws IOException {
		HttpMethod httpMethod = pureHttpMethod.getHttpMethod();
		HttpResponse httpResponse = new HttpResponse();
		int statusCode = httpMethod.getStatusCode();
		httpResponse.setResponseCode(statusCode, httpMethod.getStatusText());
		httpResponse.setURLString(httpMethod.getURI().toString());
		// When saving the body, an uncompressed body is handed over as a stream. A body with
		// Content-Encoding is decoded to bytes by HttpTask.decodeContent using the header value.
		if (pureHttpMethod.getSaveContent()) {
			Header header = httpMethod.getResponseHeader("Content-Encoding");
			if (header == null) {
				try {
					InputStream in = httpMethod.getResponseBodyAsStream();
					if (in != null) {
						httpResponse.setData(in);
					}
				} catch (IOException ioe) {
					// A read failure is fatal only for success or redirect statuses. For a status
					// of 400 or more it is logged, and the response is returned without a body.
					if (statusCode < 400) {
						throw new IOException("IO Error trying to read (and save) HTTP response: " + ioe);
					}
					runtime.log(10000, "IO Error trying to read (and save) HTTP response ignored: {0}", ioe);
				}
			} else {
				try {
					InputStream in = httpMethod.getResponseBodyAsStream();
					if (in != null) {
						byte[] bytes = HttpTask.decodeContent(runtime, in, header.getValue());
						httpResponse.setData(bytes);
					}
				} catch (IOException ioe) {
					if (statusCode < 400) {
						throw new IOException("IO Error trying to read (and save) HTTP response: " + ioe);
					}
					runtime.log(10000, "IO Error trying to read (and save) HTTP response ignored: {0}", ioe);
				}
			}
		} else {
			try {
				InputStream in = httpMethod.getResponseBodyAsStream();
				if (in != null) {
					// read and discard the response body
					byte[] buffer = new byte[1024];
					// Reads the unsaved body to the end in 1 KB chunks, so the whole body has
					// passed over the connection before the counters are read below.
					while (in.read(buffer) != -1) {
					}
				}
			} catch (IOException ioe) {
				if (statusCode < 400) {
					throw new IOException("IO Error trying to read HTTP response: " + ioe);
				}
				runtime.log(10000, "IO Error trying to read HTTP response ignored: {0}", ioe);
			}
		}
		// The client's connection manager must be a PureConnectionManager, or this cast throws
		// ClassCastException.
		httpResponse.setBytesRead(((PureConnectionManager) httpClient.getHttpConnectionManager()).getInputByteCount());
		httpResponse.setBytesWritten(((PureConnectionManager) httpClient.getHttpConnectionManager()).getOutputByteCount());
		Header[] headers = httpMethod.getResponseHeaders();
		for (Header header1 : headers) {
			String name = header1.getName();
			String value = header1.getValue();
			httpResponse.addHeader(name, value);
		}
		return httpResponse;
	}
    
    /**
     * Used for every request built by initializeHttpMethod. The Host and User-Agent overrides
     * leave those headers to the task and HttpContext settings.
     */
    private static class PureGetMethod extends GetMethod {    

        PureGetMethod(String uri) {
        	super(uri);
        }

        /**
         * Add the Host request header, unless it is already set,
         * and only for HTTP/1.1 or later.
         * @param state the client state
         * @param conn the connection
         * @throws IOException
         */
        @Override
        protected void addHostRequestHeader(final HttpState state,
            final HttpConnection conn) throws IOException {
            if (this.getRequestHeader("Host") == null) { // may have been set manually
                // A request below HTTP/1.1 is sent without Host unless one was set explicitly.
                final HttpVersion ver = this.getParams().getVersion();
                if (ver.greaterEquals(HttpVersion.HTTP_1_1) ) {
                    super.addHostRequestHeader(state, conn);
                }
            }
        }

        /**
         * No User-Agent header is added by this method.
         * @param state
         * @param conn
         */
        @Override
        protected void addUserAgentRequestHeader(HttpState state, HttpConnection conn) {
        }
    }	     

}
