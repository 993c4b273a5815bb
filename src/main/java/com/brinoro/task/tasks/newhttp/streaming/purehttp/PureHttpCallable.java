/*
 * Runs a batch of PureHttpMethods one after another on a single HttpClient, as a Callable that
 * PureHttpContext submits to a thread pool so the audio and video batches proceed concurrently.
 */
package com.brinoro.task.tasks.newhttp.streaming.purehttp;

import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.api.TaskRuntime;
import com.brinoro.task.tasks.newhttp.HttpContext;

import java.util.concurrent.Callable;

import org.apache.commons.httpclient.HttpClient;

/**
 * Task used for parallel downloading of {@link PureHttpMethod}s.
 */
class PureHttpCallable implements Callable<PureHttpResult[]> {
    private HttpContext httpContext;
    private HttpClient httpClient;
    private PureHttpMethod[] pureHttpMethods;
    private TaskRuntime runtime;
    private TaskResultHandler resultHandler;
    
    PureHttpCallable(HttpContext httpContext,
    		HttpClient httpClient,
            PureHttpMethod[] pureHttpMethods,
            TaskRuntime runtime,
            TaskResultHandler resultHandler) {
        this.httpContext = httpContext;
        this.httpClient = httpClient;
        this.pureHttpMethods = pureHttpMethods;
        this.runtime = runtime;
        this.resultHandler = resultHandler;
    }

    @Override
    public PureHttpResult[] call() throws Exception {
        PureHttpResult[] pureHttpResults = new PureHttpResult[pureHttpMethods.length];
        
        // Each result keeps the index of its method. An exception from any request ends the loop
        // and propagates, reaching the waiting caller as an ExecutionException from the Future.
        for (int i = 0; i < pureHttpMethods.length; i++) {
            PureHttpMethod pureHttpMethod = pureHttpMethods[i];
            pureHttpResults[i] = PureHttpUtil.executeReqest(runtime, resultHandler, httpContext, httpClient, pureHttpMethod);
        }
        return pureHttpResults;
    }
}
