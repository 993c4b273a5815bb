/*
 * Serves fixed or generated bodies from an in-memory map keyed by path and keeps a log of requests
 * that tests read back by prefix. Tests register content with put and build absolute URLs with
 * url, both on the same server started by the constructor. Each request is logged before it is
 * answered, including redirects and paths with no content. close stops the server without delay.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * HTTP server on 127.0.0.1 for the tests. It records each request as "path[?query][ Range=...]",
 * answers ranges with 206, paths under /redirect/ with a redirect to the rest of the path, waits
 * 100 ms before answering a path with /slow/ in it, and answers 404 for unknown paths.
 */
class LocalServer implements AutoCloseable {

	private final HttpServer server;
	/**
	 * Bodies are kept as suppliers and fetched again on each request, so a test can return
	 * different bytes per request.
	 */
	private final Map<String, Supplier<byte[]>> content = new ConcurrentHashMap<>();
	/**
	 * Written by server threads and read by the test thread.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	LocalServer() throws IOException {
		// Port 0 lets the system choose a free port; url reads back the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	LocalServer put(String path, String text) {
		return put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	LocalServer put(String path, byte[] bytes) {
		content.put(path, () -> bytes);
		return this;
	}

	LocalServer put(String path, Supplier<byte[]> supplier) {
		content.put(path, supplier);
		return this;
	}

	/** The recorded requests whose path starts with the prefix. */
	List<String> requests(String prefix) {
		// Streaming over a synchronized list needs the lock held by hand, otherwise a request
		// arriving mid-stream could disturb the iteration.
		synchronized (requests) {
			return requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String range = exchange.getRequestHeaders().getFirst("Range");
		// The raw query and the Range header are part of the log entry, so tests can check
		// byte-range requests.
		requests.add(path + (query == null ? "" : "?" + query) + (range == null ? "" : " Range=" + range));
		if (path.startsWith("/redirect/")) {
			// /redirect/a/b sends the client to url("/a/b") on the same server.
			exchange.getResponseHeaders().add("Location", url(path.substring("/redirect".length())));
			send(exchange, 302, new byte[0]);
			return;
		}
		if (path.contains("/slow/")) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Supplier<byte[]> supplier = content.get(path);
		if (supplier == null) {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
		} else if (range != null) {
			// Only the bytes=start-end form is read; the end is inclusive, so bytes=0-99 returns
			// 100 bytes.
			String[] bounds = range.substring("bytes=".length()).split("-");
			int start = Integer.parseInt(bounds[0]);
			int end = Integer.parseInt(bounds[1]);
			byte[] part = new byte[end - start + 1];
			System.arraycopy(supplier.get(), start, part, 0, part.length);
			send(exchange, 206, part);
		} else {
			send(exchange, 200, supplier.get());
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		// A length of -1 tells HttpServer there is no body, used for the empty redirect response.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
	}
}
