/*
 * Holds per-runtime state for downloading audio and video segment batches in parallel: the shared
 * HttpContext, a second HttpClient for audio and an optional third for manifests, each copying the
 * main client's configuration. createContext stores a new instance as a runtime attribute, and
 * getContext reads it back. execute runs the video batch on the main client and the audio batch on
 * the second client in the runtime's thread pool, and waits for both within one overall timeout.
 * cleanUp closes the connections of the extra clients.
 */
package com.brinoro.task.tasks.newhttp.streaming.purehttp;

import com.brinoro.task.api.Cleanable;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.api.TaskLog;
import com.brinoro.task.api.TaskResultHandler;
import com.brinoro.task.api.TaskRuntime;
import com.brinoro.task.api.TaskTimeoutException;
import com.brinoro.task.runtime.SystemTaskRuntime;
import com.brinoro.task.tasks.newhttp.HttpContext;
import com.brinoro.task.tasks.newhttp.connection.PureConnectionManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.httpclient.HttpClient;

/**
 * Context containing data and methods to manage {@link PureHttpMethod}s.
 */
class PureHttpContext implements Cleanable {
    private TaskRuntime runtime;
    private TaskResultHandler resultHandler; 
    private HttpContext httpContext;
    private HttpClient additionalHttpClient;
    private HttpClient manifestHttpClient;

    static PureHttpContext getContext(TaskRuntime runtime) {
        return (PureHttpContext) runtime.getAttribute("PURE_HTTP_STREAMING_CONTEXT");
    }
    
    /**
     * Replaces any context already stored under the same attribute key.
     */
    static PureHttpContext createContext(TaskRuntime runtime, TaskResultHandler resultHandler, HttpContext httpContext) {
        PureHttpContext newContext = new PureHttpContext(runtime, resultHandler, httpContext);
        runtime.setAttribute("PURE_HTTP_STREAMING_CONTEXT", newContext);
        return newContext;
    }

    private PureHttpContext(TaskRuntime runtime, TaskResultHandler resultHandler, HttpContext httpContext) {
    	this.runtime = runtime;
    	this.resultHandler = resultHandler;
        this.httpContext = httpContext;
        this.additionalHttpClient = httpContext.createHttpClient();
        PureHttpUtil.copyHttpClientConfig(httpContext.getHttpClient(), additionalHttpClient);
    }

    PureSegmentResults execute(PureHttpMethod[] audioPureHttpMethods, PureHttpMethod[] videoPureHttpMethods, int timeout) throws TaskExecuteException {
        PureHttpUtil.initializeHttpMethods(audioPureHttpMethods, httpContext);
        PureHttpUtil.initializeHttpMethods(videoPureHttpMethods, httpContext);
        
        // A zero or negative timeout falls back to 60000 ms.
        if (timeout <= 0) { // Timeout must be greater than zero.  
            timeout = 60000; // Set the timeout to a default value.  
        }
        
        PureHttpCallable videosCallable = new PureHttpCallable(httpContext, httpContext.getHttpClient(), videoPureHttpMethods, runtime, resultHandler);
        PureHttpCallable audiosCallable = new PureHttpCallable(httpContext, additionalHttpClient, audioPureHttpMethods, runtime, resultHandler);
        // Requires the runtime to be a SystemTaskRuntime, whose thread pool runs both callables;
        // any other runtime type fails here with a ClassCastException.
        ExecutorCompletionService<PureHttpResult[]> executorService = new ExecutorCompletionService<PureHttpResult[]>(((SystemTaskRuntime)runtime).getThreadPool());
        Future<PureHttpResult[]> videoFuture = executorService.submit(videosCallable);
        Future<PureHttpResult[]> audioFuture = executorService.submit(audiosCallable);
        PureHttpResult[] videoHttpResults;
        PureHttpResult[] audioHttpResults;
        
        try {
            long time0 = System.currentTimeMillis();
            try {
        	videoHttpResults = videoFuture.get(timeout, TimeUnit.MILLISECONDS);
                // The video wait uses part of one shared budget: with a 10000 ms timeout and video
                // done after 7000 ms, audio gets the remaining 3000 ms.
                timeout -= (int)(System.currentTimeMillis() - time0);
                // Once the budget is spent, audio results are still taken if that future has
                // already finished, since get on a done future returns at once.
                if (timeout > 0 || audioFuture.isDone()) {
                    audioHttpResults = audioFuture.get(timeout, TimeUnit.MILLISECONDS);
                } else {
                    throw new TaskTimeoutException("timeout waiting for HTTP response");
                }
            } catch (ExecutionException e) {
                throw new TaskExecuteException(e.getCause());
            } catch (InterruptedException ie) {
                throw new TaskExecuteException("Interrupted while waiting for HTTP response");
            } catch (TimeoutException e) {
                throw new TaskTimeoutException("timeout waiting for HTTP response");
            }         
        } finally {
            // Cancelling runs on every exit path. It has no effect on finished futures and
            // interrupts a batch still running after a failure or timeout.
            videoFuture.cancel(true);
            audioFuture.cancel(true);
        }
        
        return new PureSegmentResults(audioHttpResults, videoHttpResults);
    }
    
    HttpContext getHttpContext() {
        return httpContext;
    }
    
    /**
     * Creates the manifest client on the first call only and reuses it afterwards; this method is
     * not synchronized.
     */
    HttpClient getOrCreateManifestHttpClient() {
    	if (manifestHttpClient == null) {
    		runtime.log(10000, "Creating separate manifest HTTP client!");
    		manifestHttpClient = httpContext.createHttpClient();
            PureHttpUtil.copyHttpClientConfig(httpContext.getHttpClient(), manifestHttpClient);
    	}
    	return manifestHttpClient;
    }
    
    /**
     * Only the additional and manifest clients are closed here; the main client from HttpContext
     * is left alone. Both casts assume the connection manager is a PureConnectionManager.
     */
    public void cleanUp(TaskLog taskLog) {
        if (additionalHttpClient != null && additionalHttpClient.getHttpConnectionManager() != null) {
    	    ((PureConnectionManager)(additionalHttpClient.getHttpConnectionManager())).closeAndRemoveAllConnections();
        }
        if (manifestHttpClient != null && manifestHttpClient.getHttpConnectionManager() != null) {
    	    ((PureConnectionManager)(manifestHttpClient.getHttpConnectionManager())).closeAndRemoveAllConnections();
        }
    }
    
}
