/*
 * Describes one HTTP request by method name, URL, headers and whether to keep its content. It
 * later carries the executable HttpMethod built from it, so redirect information can be read once
 * that method has run.
 */
package com.brinoro.task.tasks.newhttp.streaming.purehttp;

import com.brinoro.task.api.KeyValueVector;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;

/**
 * Contains the information the HttpClient needs for executing a request.
 * This information is lazy translated into an actual method for HttpClient 
 * to execute.
 */
public class PureHttpMethod {
    private final String methodString;
    private final String url;
    private final KeyValueVector headers;
    private final boolean saveContent;
    private HttpMethod httpMethod;
    
    public PureHttpMethod(String methodString, String url, KeyValueVector headers, boolean saveContent) {
        this.methodString = methodString;
        this.url = url;
        this.headers = headers;
        this.saveContent = saveContent;
    }
    
    /**
     * Package-private setter that attaches the executable method; getHttpMethod returns null until
     * then.
     */
    void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }
    
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }
    
    /**
     * Compares the trimmed requested URL with the trimmed URI of the executed method, so any
     * difference counts as a redirect. The HttpMethod must already be set, and a URIException is
     * rethrown unchecked.
     */
    public boolean wasRedirected() {
        boolean isRedirect;
        try {
            isRedirect = !getUrl().trim().equals(httpMethod.getURI().getURI().trim());
        } catch (URIException uriException) {
            throw new RuntimeException("Could not get URI for request in HttpMethodInfo.wasRedirected()", uriException);
        }
        return isRedirect;
    }
    
    public String getUrlFromResponse() {
        String redirectUrl;
        try {
            // Returns the executed method's URI as is, without the trimming used in wasRedirected.
            redirectUrl = httpMethod.getURI().getURI();
        } catch (URIException uriException) {
            throw new RuntimeException("Could not get URI for request in HttpMethodInfo.wasRedirected()", uriException);
        }
        return redirectUrl;
    }
    
    String getMethodString() {
        return methodString;
    }

    public String getUrl() {
        return url;
    }

    KeyValueVector getHeaders() {
        return headers;
    }

    boolean getSaveContent() {
        return saveContent;
    }

}
