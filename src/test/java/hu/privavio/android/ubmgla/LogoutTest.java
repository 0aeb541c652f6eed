/*
 * Signs in once, then shows that a fresh launch through ActSplash skips the login screen while the
 * sign-in is stored. Logging out from settings removes the stored sign-in, so the next launch
 * stops at login.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LogoutTest {

	@Test
	public void storedSignInSkipsTheLoginScreenUntilLogout() {
		Host.signIn("arzt", "praxis2024");
		assertTrue(Host.launch(new Intent(RuntimeEnvironment.getApplication(), ActSplash.class)) instanceof ActInitial);

		Host.click(R.id.button_settings);
		Host.click(R.id.logut);
		assertTrue(Host.click(R.id.positiveButton) instanceof ActLogin);
		SharedPreferences prefs = AppDordeZo.getPrefs();
		// Logout removes the stored password and user id, and without them the next splash goes to
		// login.
		assertFalse(prefs.contains("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED"));
		assertFalse(prefs.contains("hu.privavio.android.ubmgla.prefs.USER_ID_STRING"));
		assertTrue(Host.launch(new Intent(RuntimeEnvironment.getApplication(), ActSplash.class)) instanceof ActLogin);
	}
}
