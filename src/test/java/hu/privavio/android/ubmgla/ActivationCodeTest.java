/*
 * Robolectric tests of the coupon code on the programme info, driven through Host: sign in, open
 * the settings and the programme info, type a code and press activate. One test checks a rejected
 * code and an accepted one through the dialog texts, the spc preference and the downloaded
 * ModuleSpc.db3. The other holds back the background work, so that the settings activity is
 * recreated while the code is still being checked.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Lazy loading creates the application only when a test first needs it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivationCodeTest {

	@Test
	public void wrongCodeShowsErrorAndAcceptedCodeUnlocksSpcWithSponsorText() {
		Host.signIn("apotheke", "rezept2024");
		Host.click(R.id.button_settings);
		Host.click(R.id.programm_info);
		assertTrue(screen().contains("Sponsor\n Alpha Beispielpharma GmbH\n"));
		Host.click(R.id.check_coupon_code);

		// SPC-9999 is rejected: the dialog shows the login error text.
		assertTrue(activate("SPC-9999").contains("Benutzername oder Passwort ist falsch."));
		Host.click(R.id.negativeButton);
		// Read with -1 as the default, so a missing key fails; after a rejection, spc must be
		// stored as 0.
		assertEquals(0, AppDordeZo.getPrefs().getInt("hu.privavio.android.ubmgla.prefs.spc", -1));

		assertTrue(activate("SPC-4711").contains("Willkommen, Jonas Wagner!\n\nSponsor: Alpha Beispielpharma GmbH\nFreigeschaltete Codes: SPC-4711"));
		Host.click(R.id.negativeButton);
		// Here the default is 0, so only a stored 1 passes.
		assertEquals(1, AppDordeZo.getPrefs().getInt("hu.privavio.android.ubmgla.prefs.spc", 0));
		assertTrue(screen().contains("Freigeschaltete Codes\n SPC-4711\n"));
		Host.click(R.id.positiveButton);
		// After the positive button, the module database file must exist in the external database
		// path.
		assertTrue(new File(AppDordeZo.getExternalDbStoragePath(), "ModuleSpc.db3").isFile());
	}

	@Test
	public void settingsRecreatedWhileTheCodeIsCheckedShowTheProgrammeInfoAgain() {
		Host.signIn("apotheke", "rezept2024");
		Host.click(R.id.button_settings);
		Host.click(R.id.programm_info);
		Host.click(R.id.check_coupon_code);
		// From here on, AsyncTask work waits in this executor until runAll, so the recreation
		// below happens while the check is pending.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Host.type(R.id.value, "SPC-4711");
		Host.click(R.id.activate_btn);
		Activity settings = Host.top();
		settings.recreate();
		// Settling first brings the recreated activity up before the background result is
		// delivered.
		Host.settle();
		background.runAll();
		// After the result arrives, the activity in front must still be ActSettings.
		assertTrue(Host.settle() instanceof ActSettings);
	}

	/** Enters the code on the programme info, activates it and returns the texts of the answer's dialog. */
	private static String activate(String code) {
		Host.type(R.id.value, code);
		Host.click(R.id.activate_btn);
		// The returned texts are those of the dialog shown in answer to the code.
		return Host.texts(Host.dialog().getWindow().getDecorView());
	}

	private static String screen() {
		return Host.texts(Host.top().getWindow().getDecorView());
	}
}
