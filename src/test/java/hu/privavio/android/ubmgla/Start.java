/*
 * Hosts the app through Host and prints where it comes to rest: the activity's class name and
 * title, all its texts, then the texts of any dialog still open.
 */
package hu.privavio.android.ubmgla;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start: Robolectric hosts the app, which starts at ActSplash in AppDordeZo with the stand-in
 * server running; prints the screen where it comes to rest. Run by the README's start command
 * (its name keeps it out of `mvn test`). With -Duser=NAME -Dpassword=PW it signs in on the login
 * screen as a user would and accepts the welcome.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {

	@Test
	public void start() {
		Activity screen = Host.start();
		// Signs in only when a user is given and the app stopped at the login screen; otherwise
		// the screen reached is printed as it is.
		if (System.getProperty("user") != null && screen instanceof ActLogin) {
			Host.type(R.id.username, System.getProperty("user"));
			Host.type(R.id.password, System.getProperty("password", ""));
			screen = Host.click(R.id.login_button);
			Dialog welcome = Host.dialog();
			// Only a dialog whose text starts with the success title is accepted; an error dialog
			// stays open and is printed below.
			if (welcome != null && Host.texts(welcome.getWindow().getDecorView()).startsWith(screen.getString(R.string.login_successful_title))) {
				screen = Host.click(R.id.positiveButton);
			}
		}
		System.out.println("=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		System.out.print(Host.texts(screen.getWindow().getDecorView()));
		Dialog dialog = Host.dialog();
		if (dialog != null) {
			System.out.println("=== dialog");
			System.out.print(Host.texts(dialog.getWindow().getDecorView()));
		}
	}
}
