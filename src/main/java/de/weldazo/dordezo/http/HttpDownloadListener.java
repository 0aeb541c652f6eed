/*
 * Callback through which a download reports a finished file and its byte count.
 */
package de.weldazo.dordezo.http;

public interface HttpDownloadListener {
	public void onDownloadCompleted(int receivedBytes);
}
