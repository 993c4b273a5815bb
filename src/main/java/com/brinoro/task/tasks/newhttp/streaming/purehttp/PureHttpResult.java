/*
 * Plain mutable holder for the outcome of one request: the HttpMethod it ran, the response, any
 * TaskExecuteException, byte counts, time to first byte and an expected-failure flag.
 */
package com.brinoro.task.tasks.newhttp.streaming.purehttp;

import com.ideit.net.http.HttpResponse;
import com.brinoro.task.api.TaskExecuteException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Contains the information of the result and how it is executed.
 */
public class PureHttpResult {
    private HttpMethod httpMethod;
    private HttpResponse httpResponse;
    /**
     * Null unless an error was recorded with setExecuteException.
     */
    private TaskExecuteException executeException;
    /**
     * Numeric fields default to 0 and the failure flag to false until set; the code that sets
     * these values decides their units.
     */
    private long bytesRead;
    private long bytesWritten;
    private long ttfb;
    private boolean isExpectedFailure;
    
    /**
     * Only the method is fixed at construction; every other field is filled by its setter.
     */
    public PureHttpResult(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }
    
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }
    
    public HttpResponse getHttpResponse() {
        return httpResponse;
    }
    
    public void setHttpResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }
    
    public TaskExecuteException getExecuteException() {
        return executeException;
    }
    
    public void setExecuteException(TaskExecuteException executeException) {
        this.executeException = executeException;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public long getTTFB() {
        return ttfb;
    }

    public void setTTFB(long ttfb) {
        this.ttfb = ttfb;
    }

    public boolean isExpectedFailure() {
        return isExpectedFailure;
    }

    public void setExpectedFailure(boolean isExpectedFailure) {
        this.isExpectedFailure = isExpectedFailure;
    }
    
    
}
