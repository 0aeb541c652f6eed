/*
 * Robolectric test that signs in, opens the drug list, types two searches, taps the ad bar and
 * collects every ADMS_Measurement log line into one string. Each expected event must appear as a
 * whole line. The string is also the failure message, so a failing run prints every recorded
 * event. TypingKeyboard is installed for this class through @Config.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;

/** The analytics stand-in logs each event it is given (tag ADMS_Measurement); the scan event is in BarcodeScannerTest. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = AnalyticsTest.TypingKeyboard.class)
public class AnalyticsTest {

	@Test
	public void loginMenuSearchAndAdEventsAreRecorded() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		// Each settle lets the search react to its text before the next one is typed.
		Host.type(R.id.search, "Ibu");
		Host.settle();
		Host.type(R.id.search, "Ibup");
		Host.settle();
		Host.click(R.id.ad_image);

		String events = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADMS_Measurement")) {
			events += item.msg + "\n";
		}
		assertTrue(events, events.contains("trackEvents: login {user_name=arzt}\n"));
		assertTrue(events, events.contains("trackEvents: menu {menu_clicked=Gelbe liste}\n"));
		// Only the Ibu search is checked; the event for Ibup is neither required nor excluded.
		assertTrue(events, events.contains("trackEvents: search {searching=Ibu}\n"));
		assertTrue(events, events.contains("trackEvents: advertisement {advertisement_id=1}\n"));
	}

	/** The device's keyboard, active while the user types. */
	@Implements(InputMethodManager.class)
	public static class TypingKeyboard extends ShadowInputMethodManager {
		@Implementation
		@Override
		protected boolean isActive() {
			// Always active, whatever view is focused.
			return true;
		}
	}
}
