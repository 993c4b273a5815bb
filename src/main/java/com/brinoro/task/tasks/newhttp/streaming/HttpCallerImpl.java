/*
 * Connects the streaming logic's HttpCaller interface to the pure HTTP helpers. Each
 * HttpRequestData becomes a PureHttpMethod carrying its method, URL, headers and save-content
 * flag. That method runs through PureHttpUtil, and the outcome is copied into an
 * HttpResponseDataImpl. runSingle handles one manifest request, while runSegments sends the audio
 * and video segment lists together and returns them paired. Both check response codes against the
 * runtime attribute STREAMING_EXPECTED_RESPONSE_CODES, and both rethrow TaskExecuteException as
 * HttpStreamingException.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.logic.HttpCaller;
import com.brinoro.http.streaming.logic.HttpRequestData;
import com.brinoro.http.streaming.logic.HttpResponseData;
import com.brinoro.http.streaming.logic.HttpStreamingException;
import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.api.TaskRuntime;
import com.brinoro.task.tasks.newhttp.HttpContext;
import com.brinoro.task.tasks.newhttp.streaming.purehttp.PureHttpMethod;
import com.brinoro.task.tasks.newhttp.streaming.purehttp.PureHttpResult;
import com.brinoro.task.tasks.newhttp.streaming.purehttp.PureHttpUtil;
import com.brinoro.task.tasks.newhttp.streaming.purehttp.PureSegmentResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class HttpCallerImpl implements HttpCaller {

	private TaskRuntime runtime;
	private TaskResultHandler resultHandler;
	private HttpContext httpContext;

	
	/**
	 * The HTTP context is looked up once here and is reused by every call on this instance.
	 */
	HttpCallerImpl(TaskRuntime runtime, TaskResultHandler resultHandler) {
		this.runtime = runtime;
		this.resultHandler = resultHandler;
		httpContext = PureHttpUtil.getHttpContext(runtime);
	}


	@Override
	public HttpResponseData runSingle(HttpRequestData requestData) {
		long time0 = System.currentTimeMillis();
				
		// The start time is taken before the method is built. The measured span therefore covers
		// request setup, execution and the response-code check, and it ends when convertResult
		// stamps the stop time.
		HttpResponseDataImpl responseData = HttpResponseDataImpl.createResponseWithCallStartTime(time0);
		try {
			// create method
			PureHttpMethod pureHttpMethod = createPureHttpMethod(requestData);
			PureHttpUtil.initializeHttpMethod(pureHttpMethod, httpContext);
			PureHttpResult pureHttpResult = PureHttpUtil.executeManfiestRequest(runtime, resultHandler, httpContext, pureHttpMethod);
			// The expected codes are read again on every call, so a change to the attribute
			// between calls takes effect.
			String expectedResultCodes = (String) runtime.getAttribute("STREAMING_EXPECTED_RESPONSE_CODES");
			PureHttpUtil.assertExpectedResponseCodes(expectedResultCodes, pureHttpResult);

			convertResult(pureHttpResult, pureHttpMethod, responseData);
		} catch (TaskExecuteException e) {
			throw new HttpStreamingException(e.getMessage(), e);
		}
				
		return responseData;
	}
	
	
	@Override
	public SegmentResponses runSegments(List<HttpRequestData> audioRequests, List<HttpRequestData> videoRequests) {
		long callStartTime = System.currentTimeMillis();
		// create caller's response data
		List<HttpResponseData> audioResponses = new ArrayList<HttpResponseData>(audioRequests.size());
		for (int i = 0; i < audioRequests.size(); i ++) {
			HttpResponseDataImpl responseData = HttpResponseDataImpl.createResponseWithCallStartTime(callStartTime);
			audioResponses.add(responseData);
		}
		List<HttpResponseData> videoResponses = new ArrayList<HttpResponseData>(videoRequests.size());
		for (HttpRequestData requestData : videoRequests) {
			HttpResponseDataImpl responseData = HttpResponseDataImpl.createResponseWithCallStartTime(callStartTime);
			// Only video responses get the requested media quality copied across; audio responses
			// are not given one.
			responseData.setMediaQuality(requestData.getMediaQuality());
			videoResponses.add(responseData);
		}

		// The per-URL logging runs only when the log level admits level-10000 messages, so the
		// header loops are skipped otherwise.
		if (runtime.getLogLevel() <= 10000) {
			runtime.log(10000, "audio URL(s) to load:");
			for (HttpRequestData request : audioRequests) {
				logRequest(request);
			}
			runtime.log(10000, "video URL(s) to load:");
			for (HttpRequestData request : videoRequests) {
				logRequest(request);
			}
		}


		try {
			
			PureHttpMethod[] audioMethods = createPureHttpMethods(audioRequests);			
			PureHttpMethod[] videoMethods = createPureHttpMethods(videoRequests);
			PureSegmentResults pureSegmentResults = PureHttpUtil.executeSegmentRequests(runtime, resultHandler, httpContext, audioMethods, videoMethods);

			// An audio status of 400 or above returns null before the expected-code check, and
			// callers receive null as the end-of-stream signal. Video status codes are not tested
			// this way.
			for (PureHttpResult result : pureSegmentResults.getAudioHttpResults()) {
				if (result.getHttpResponse().getResponseCode() >= 400) {
					runtime.log(10000, "load segement: response code={0} (treated as end of stream)", Integer.valueOf(result.getHttpResponse().getResponseCode()));
					return null;
				}
			}
			
			String expectedResultCodes = (String) runtime.getAttribute("STREAMING_EXPECTED_RESPONSE_CODES");
			PureHttpUtil.assertExpectedResponseCodes(expectedResultCodes, pureSegmentResults.getAudioHttpResults());
			PureHttpUtil.assertExpectedResponseCodes(expectedResultCodes, pureSegmentResults.getVideoHttpResults());

			// convertResults relies on each results array matching its methods array and response
			// list in length and order.
			convertResults(pureSegmentResults.getAudioHttpResults(),audioMethods, audioResponses);
			convertResults(pureSegmentResults.getVideoHttpResults(), videoMethods, videoResponses);

		} catch (TaskExecuteException e) {
			throw new HttpStreamingException(e.getMessage(), e);
		}
		
		return new SegmentResponses(audioResponses, videoResponses);
	}
	
	
	private void convertResults(PureHttpResult[] results, PureHttpMethod[] pureHttpMethods, List<HttpResponseData> responseDataList) {
		for (int i = 0; i < results.length; i ++) {
			convertResult(results[i], pureHttpMethods[i], (HttpResponseDataImpl) responseDataList.get(i));
		}
		
	}


	/**
	 * The stop time is stamped as each result is converted. In runSegments, later segments
	 * therefore get slightly later stop times than earlier ones, even though all share one start
	 * time.
	 */
	private void convertResult(PureHttpResult result, PureHttpMethod pureHttpMethod, HttpResponseDataImpl responseData) {
		responseData.setCallStopTime(System.currentTimeMillis());
		// Bits are the byte count multiplied by 8 as a long and then cast to int. For example,
		// 1,000,000 bytes read gives 8,000,000 bits.
		responseData.setBits((int) (result.getHttpResponse().getBytesRead() * 8L));
		responseData.setResponse(result.getHttpResponse());
		responseData.setResponseCode(result.getHttpResponse().getResponseCode());
		responseData.setExpectedFailure(result.isExpectedFailure());
		// The redirect URL is recorded only when the method followed a redirect.
		if (pureHttpMethod.wasRedirected()) {
			responseData.setRedirectUrl(pureHttpMethod.getUrlFromResponse());
		}
		responseData.setBytesRead(result.getBytesRead());
		responseData.setBytesWritten(result.getBytesWritten());
		responseData.setTtfb(result.getTTFB());
	}

	
	private PureHttpMethod[] createPureHttpMethods(List<HttpRequestData> requestDataList) {
		// convert to pureHttpMethods
		PureHttpMethod [] pureHttpMethods = new PureHttpMethod[requestDataList.size()];
		int i = 0;
		for (HttpRequestData requestData : requestDataList) {
			pureHttpMethods[i] = createPureHttpMethod(requestData);
			i++;
		}
		return pureHttpMethods;
	}

	
	private PureHttpMethod createPureHttpMethod(HttpRequestData requestData) {
		KeyValueVector kvv = new KeyValueVector();
		// A null or empty header map still produces an empty KeyValueVector for the PureHttpMethod
		// constructor.
		if (requestData.getHeaders() != null && requestData.getHeaders().size() > 0) {
			for(Object key : requestData.getHeaders().keySet())
				kvv.addKeyValue(key, requestData.getHeaders().get(key));
		}
		// create method
		return new PureHttpMethod(requestData.getRequestMethod(), requestData.getUrl(), kvv, requestData.getSaveContent());
	}


	/**
	 * Writes each URL and its headers at level 10000. runSegments guards the whole logging block
	 * on the log level before calling this.
	 */
	private void logRequest(HttpRequestData request) {
		runtime.log(10000, "    URL: {0}", request.getUrl());
		Map<Object, Object> headers = request.getHeaders();
		if (request.getHeaders() != null) {
            for (Object key : request.getHeaders().keySet()) {
            	runtime.log(10000, "        {0} = {1}", new Object[]{key, headers.get(key)});
            }
		}
	}
		
	
}
