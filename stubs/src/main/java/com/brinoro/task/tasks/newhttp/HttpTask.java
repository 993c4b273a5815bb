/* Stand-in for the load-test host's HTTP task (the host is not available here). */
package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.api.TaskRuntime;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The part of the host's HTTP task that the streaming tasks call.
 */
public class HttpTask {

	/**
	 * Reads a response body in full, decoded by its Content-Encoding (gzip or deflate; any other
	 * encoding is read as it is).
	 */
	public static byte[] decodeContent(TaskRuntime runtime, InputStream in, String contentEncoding) throws IOException {
		String encoding = contentEncoding.trim().toLowerCase();
		if (encoding.contains("gzip")) {
			in = new GZIPInputStream(in);
		} else if (encoding.contains("deflate")) {
			in = new InflaterInputStream(in);
		}
		return ByteStreams.toByteArray(in);
	}
}
