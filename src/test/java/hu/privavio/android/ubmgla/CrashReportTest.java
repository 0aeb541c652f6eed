/*
 * Checks that an exception left uncaught on a background thread is posted to the crash report
 * server. The post is a form body that carries the package name and the URL-encoded stack trace.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportTest {

	@Test
	public void uncaughtExceptionIsSentToTheCrashReportServer() throws Exception {
		Host.start();
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("Absturz im Test");
			}
		});
		crashing.start();
		// Joining makes sure the thread's uncaught-exception handling has finished before the last
		// report is read; only the start of the report is compared, so the trace frames that
		// follow may vary.
		crashing.join();

		String report = StandInServer.lastCrashReport();
		assertTrue(report, report.startsWith("POST http://reports.example/server.php\npackage_name=hu.privavio.android.ubmgla&stacktrace="
				+ URLEncoder.encode("java.lang.IllegalStateException: Absturz im Test", "UTF-8")));
	}
}
