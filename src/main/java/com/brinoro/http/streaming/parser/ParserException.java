package com.brinoro.http.streaming.parser;

/**
 * Checked failure to parse a manifest or playlist. It is kept apart from IOException and
 * RuntimeException, so callers can catch it beside both.
 */
public class ParserException extends Exception {

	public ParserException(String message) {
		super(message);
	}

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
