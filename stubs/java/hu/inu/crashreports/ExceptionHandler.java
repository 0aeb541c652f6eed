/*
 * Stand-in for the crash-report library (hu.inu.crashreports), which no package registry serves:
 * register() installs an uncaught-exception handler that POSTs the stack trace to the given URL
 * (form fields package_name and stacktrace) and then hands the exception on to the handler that
 * was installed before.
 */
package hu.inu.crashreports;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {

	private static final String TAG = "ExceptionHandler";
	private static final long SEND_TIMEOUT_MS = 10000;

	/**
	 * A second call keeps the handler already installed, so a crash is reported once.
	 */
	public static void register(Context context, String url) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ReportingHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ReportingHandler(context.getPackageName(), url, current));
	}

	private static class ReportingHandler implements Thread.UncaughtExceptionHandler {

		private final String mPackageName;
		private final String mUrl;
		private final Thread.UncaughtExceptionHandler mPrevious;

		ReportingHandler(String packageName, String url, Thread.UncaughtExceptionHandler previous) {
			mPackageName = packageName;
			mUrl = url;
			mPrevious = previous;
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			final String body = "package_name=" + encode(mPackageName) + "&stacktrace=" + encode(trace.toString());

			// Sent from its own thread, since the crashing one may be the main thread.
			Thread sender = new Thread(new Runnable() {
				public void run() {
					send(body);
				}
			});
			sender.start();
			try {
				sender.join(SEND_TIMEOUT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, ex);
			}
		}

		private void send(String body) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(mUrl).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
				Log.i(TAG, "crash report sent: HTTP " + connection.getResponseCode());
			} catch (Exception e) {
				Log.e(TAG, "crash report not sent", e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private static String encode(String value) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				return "";
			}
		}
	}
}
