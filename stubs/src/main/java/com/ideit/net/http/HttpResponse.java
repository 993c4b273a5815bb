/* Stand-in for the load-test host's HTTP response record (the host is not available here). */
package com.ideit.net.http;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A response as the host keeps it: status, URL, body, headers and the bytes the connection read
 * and wrote for it.
 */
public class HttpResponse {

	private int responseCode;
	private String responseText;
	private String urlString;
	private byte[] data;
	private long bytesRead;
	private long bytesWritten;
	private final List<String[]> headers = new ArrayList<String[]>();

	public void setResponseCode(int responseCode, String responseText) {
		this.responseCode = responseCode;
		this.responseText = responseText;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setURLString(String urlString) {
		this.urlString = urlString;
	}

	public String getURLString() {
		return urlString;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/** Reads the stream in full. */
	public void setData(InputStream in) throws IOException {
		data = ByteStreams.toByteArray(in);
	}

	public byte[] getData() {
		return data;
	}

	/** @return the body as UTF-8 text, or null without a body */
	public String getContent() {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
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

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}
}
