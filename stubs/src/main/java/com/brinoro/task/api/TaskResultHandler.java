/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

/**
 * Receives what one task execution reports.
 */
public interface TaskResultHandler {

	void setByteData(byte[] data);

	void setCustomData(Object data);

	void reportNumTransactions(int numTransactions);

	void reportBytesRead(long bytesRead);

	void reportBytesWritten(long bytesWritten);

	void reportTimeToFirstByte(long ttfbMillis);

	/** @return the time a task may take, in ms (0: no limit) */
	int getExecuteTimeout();
}
