/*
 * Callbacks that HttpAsync invokes on the UI thread: pre-execute first, progress once per body
 * chunk, then one of post-execute, timeout, disk-full or cancelled.
 */
package network;

public interface HttpAsyncInterface {
	void onHttpAsyncPreExecute();
	void onHttpAsyncProgressUpdate(HttpAsyncResult result);
	void onHttpAsyncPostExecute(HttpAsyncResult result);
	void onHttpAsyncTimeOut();
	void onHttpAsyncDiskFull();
	void onHttpAsyncCancelled();
}
