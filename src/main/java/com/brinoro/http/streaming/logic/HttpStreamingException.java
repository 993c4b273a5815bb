/*
 * Unchecked exception for streaming failures, carrying a message and, optionally, the underlying
 * cause.
 */
package com.brinoro.http.streaming.logic;

public class HttpStreamingException extends RuntimeException {
	
	public HttpStreamingException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public HttpStreamingException(String message) {
		super(message);
	}
}
