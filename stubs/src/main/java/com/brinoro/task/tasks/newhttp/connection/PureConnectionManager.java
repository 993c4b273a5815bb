/* Stand-in for the load-test host's connection manager (the host is not available here). */
package com.brinoro.task.tasks.newhttp.connection;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * One connection, as httpclient's SimpleHttpConnectionManager keeps it, whose socket counts the
 * bytes it really reads and writes. The counts start again each time the connection is handed
 * out, so after a request they are that request's bytes.
 */
public class PureConnectionManager extends SimpleHttpConnectionManager {

	private final AtomicLong inputByteCount = new AtomicLong();
	private final AtomicLong outputByteCount = new AtomicLong();
	private final CountingSocketFactory plainSocketFactory = new CountingSocketFactory(false);
	private final CountingSocketFactory secureSocketFactory = new CountingSocketFactory(true);

	@Override
	public HttpConnection getConnectionWithTimeout(HostConfiguration hostConfiguration, long timeout) {
		Protocol protocol = hostConfiguration.getProtocol();
		HostConfiguration countingConfiguration = new HostConfiguration(hostConfiguration);
		// Unlike httpclient's SimpleHttpConnectionManager, which opens sockets through the socket
		// factory of the request's Protocol, this stub puts its own counting factories in place.
		// Any custom factory set on that Protocol is ignored, and secure connections use the JVM's
		// default SSLSocketFactory.
		countingConfiguration.setHost(hostConfiguration.getHost(), hostConfiguration.getPort(), protocol.isSecure()
				? new Protocol(protocol.getScheme(), (SecureProtocolSocketFactory) secureSocketFactory, protocol.getDefaultPort())
				: new Protocol(protocol.getScheme(), plainSocketFactory, protocol.getDefaultPort()));
		HttpConnection connection = super.getConnectionWithTimeout(countingConfiguration, timeout);
		inputByteCount.set(0);
		outputByteCount.set(0);
		return connection;
	}

	public long getInputByteCount() {
		return inputByteCount.get();
	}

	public long getOutputByteCount() {
		return outputByteCount.get();
	}

	public void closeAndRemoveAllConnections() {
		if (httpConnection != null) {
			shutdown();
		}
	}

	private class CountingSocketFactory implements SecureProtocolSocketFactory {

		private final boolean secure;

		CountingSocketFactory(boolean secure) {
			this.secure = secure;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
			Socket socket = new CountingSocket();
			if (localAddress != null) {
				socket.bind(new InetSocketAddress(localAddress, localPort));
			}
			socket.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
			return secure ? createSocket(socket, host, port, true) : socket;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(host, port, localAddress, localPort, null);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return createSocket(host, port, null, 0, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose);
		}
	}

	private class CountingSocket extends Socket {

		private InputStream countingIn;
		private OutputStream countingOut;

		@Override
		public synchronized InputStream getInputStream() throws IOException {
			if (countingIn == null) {
				countingIn = new FilterInputStream(super.getInputStream()) {
					@Override
					public int read() throws IOException {
						int b = super.read();
						if (b >= 0) {
							inputByteCount.incrementAndGet();
						}
						return b;
					}

					@Override
					public int read(byte[] buffer, int offset, int length) throws IOException {
						int n = super.read(buffer, offset, length);
						if (n > 0) {
							inputByteCount.addAndGet(n);
						}
						return n;
					}
				};
			}
			return countingIn;
		}

		@Override
		public synchronized OutputStream getOutputStream() throws IOException {
			if (countingOut == null) {
				countingOut = new FilterOutputStream(super.getOutputStream()) {
					@Override
					public void write(int b) throws IOException {
						out.write(b);
						outputByteCount.incrementAndGet();
					}

					@Override
					public void write(byte[] buffer, int offset, int length) throws IOException {
						out.write(buffer, offset, length);
						outputByteCount.addAndGet(length);
					}
				};
			}
			return countingOut;
		}
	}
}
