/*
 * Robolectric tests of the login screen: each test starts the app on it, types a user name and
 * password, clicks login, then checks the dialog shown, the values the app stored or the activity
 * that comes to the front. The sign-in answer comes from StandInServer. Two tests stop it or
 * rewrite stubs/users.txt, and each puts it back in a finally block, because later tests in the
 * same JVM rely on the server running with the original users.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.utils.GlCipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInTest {

	@Test
	public void firstSignInStoresUserWelcomesByNameAndAsksForLicence() {
		Host.start();
		Host.type(R.id.username, "arzt");
		Host.type(R.id.password, "praxis2024");
		Host.click(R.id.login_button);

		assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("Willkommen, Anna Becker!"));
		// The stored password is compared with a fresh passencrypt of the same text, so the
		// encryption must give the same output for the same password.
		assertEquals(GlCipher.passencrypt("praxis2024"), UserDbAdapter.getInstance().loadUserInfo("arzt").getmPassword());
		// Host.click returns the activity in front after the click; a first sign-in leads to the
		// licence screen.
		assertTrue(Host.click(R.id.positiveButton) instanceof ActLicence);
	}

	@Test
	public void refusedSignInsShowTheirOwnMessageOnTheLoginScreen() throws Exception {
		Host.start();
		assertEquals("Bitte geben Sie Benutzername und Passwort ein.", loginError("arzt", ""));
		assertEquals("Benutzername oder Passwort ist falsch.", loginError("arzt", "praxis2023"));
		// This user's credentials are right but the account is not activated, which has its own
		// message.
		assertEquals("Ihr Benutzerkonto ist noch nicht aktiviert.", loginError("gesperrt", "warten2024"));
		StandInServer.stop();
		try {
			// With the server stopped the request cannot connect at all, which gives the
			// unreachable message rather than the wrong-password one.
			assertEquals("Der Anmeldedienst ist zurzeit nicht erreichbar. Bitte versuchen Sie es später erneut.", loginError("arzt", "praxis2024"));
		} finally {
			StandInServer.start();
		}
		// Every refused sign-in leaves the user on the login screen.
		assertTrue(Host.top() instanceof ActLogin);
	}

	@Test
	public void leavingTheLoginScreenWhileTheSignInRunsClosesTheApp() {
		Host.start();
		PausedExecutorService background = new PausedExecutorService();
		// The paused executor holds the sign-in task's background work, so the back press happens
		// while the task is still running.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Host.type(R.id.username, "arzt");
		Host.type(R.id.password, "praxis2024");
		Host.click(R.id.login_button);
		Host.top().onBackPressed();
		Host.settle();
		background.runAll();
		// The task finishes only after the screen is gone; settle then finds no activity, so the
		// app has closed.
		assertNull(Host.settle());
	}

	@Test
	public void returningUserGoesStraightToInitialScreenAndKeepsTheNewPassword() throws Exception {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_settings);
		Host.click(R.id.logut);
		Host.click(R.id.positiveButton);
		File users = new File("stubs/users.txt");
		String original = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
		try {
			// Only the password is changed and typed; the login screen is expected to keep the
			// user name after logout.
			Files.write(users.toPath(), original.replace("arzt|praxis2024|", "arzt|praxis2025|").getBytes(StandardCharsets.UTF_8));
			Host.type(R.id.password, "praxis2025");
			Host.click(R.id.login_button);
			assertTrue(Host.click(R.id.positiveButton) instanceof ActInitial);
		} finally {
			Files.write(users.toPath(), original.getBytes(StandardCharsets.UTF_8));
		}
		SharedPreferences prefs = AppDordeZo.getPrefs();
		// The new password is kept, encrypted, under the key for the old password.
		assertEquals(GlCipher.passencrypt("praxis2025"), prefs.getString("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED", null));
	}

	@Test
	public void registerAndForgottenPasswordOpenTheirPagesWithTheMenuFrozen() {
		Host.start();
		for (String page : new String[] { "register", "forgotpass" }) {
			Host.click(page.equals("register") ? R.id.regist_button : R.id.forgottenpass_button);
			WebView web = (WebView) Host.top().findViewById(R.id.content);
			assertEquals("http://sso.provider.example/" + page + ".php", shadowOf(web).getLastLoadedUrl());
			// These pages must load without a wide viewport.
			assertFalse(web.getSettings().getUseWideViewPort());
			Host.click(R.id.newsweb_header);
			// The header click must not open the menu: its "Präparate" entry never appears on the
			// screen.
			assertFalse(Host.texts(Host.top().getWindow().getDecorView()).contains("Präparate"));
			Host.click(R.id.back_button_newsweb);
		}
	}

	/** Signs in on the login screen and returns the error dialog's message, closing it. */
	private static String loginError(String user, String password) {
		Host.type(R.id.username, user);
		Host.type(R.id.password, password);
		Host.click(R.id.login_button);
		Dialog dialog = Host.dialog();
		String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		// The message is read before the positive button closes the dialog.
		Host.click(R.id.positiveButton);
		return message;
	}
}
