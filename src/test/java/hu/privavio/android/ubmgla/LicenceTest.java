/*
 * Walks a first sign-in through the welcome dialog to the licence screen and checks both answers.
 * Accepting stores the acceptance flag and the credentials, then opens the initial screen.
 * Refusing goes back to login, and the licence is asked for again at the next sign-in.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import hu.privavio.android.ubmgla.utils.GlCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LicenceTest {

	@Test
	public void detailsShowTheLicenceAndAcceptStoresItAndOpensTheInitialScreen() {
		Host.start();
		Activity licence = signInUntilLicence();
		Host.click(R.id.btn_licence_details);
		// The details button reveals a second fragment inside the same activity; it does not start
		// a new one.
		assertEquals(View.VISIBLE, licence.findViewById(R.id.fragment2).getVisibility());
		WebView page = (WebView) licence.findViewById(R.id.webview);
		assertEquals("file:///android_asset/htmls/LIZENZVERTRAGE.htm", shadowOf(page).getLastLoadedUrl());

		assertTrue(Host.click(R.id.btn_accept) instanceof ActInitial);
		SharedPreferences prefs = AppDordeZo.getPrefs();
		assertTrue(prefs.getBoolean("hu.privavio.android.ubmgla.prfs.la_accepted", false));
		// The user name is stored so that GlCipher.decrypt gives it back. The password is checked
		// only by encrypting it again with passencrypt and comparing the stored text.
		assertEquals("arzt", GlCipher.decrypt(prefs.getString("hu.privavio.android.ubmgla.prefs.PREF_OLD_USER_NAME_ENCRYPTED", null)));
		assertEquals(GlCipher.passencrypt("praxis2024"), prefs.getString("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED", null));
	}

	@Test
	public void refuseReturnsToLoginAndTheQuestionComesAgainAtTheNextSignIn() {
		Host.start();
		signInUntilLicence();
		assertTrue(Host.click(R.id.btn_finish) instanceof ActLogin);
		// Refusing left no acceptance behind, so the same sign-in path reaches ActLicence again.
		assertTrue(signInUntilLicence() instanceof ActLicence);
	}

	/** Signs in on the login screen and accepts the welcome. */
	private static Activity signInUntilLicence() {
		Host.type(R.id.username, "arzt");
		Host.type(R.id.password, "praxis2024");
		Host.click(R.id.login_button);
		// The welcome dialog's positive button is what leads on to the licence; the activity on
		// top afterwards is returned.
		return Host.click(R.id.positiveButton);
	}
}
