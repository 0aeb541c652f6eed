/*
 * Starts the app with no stored sign-in and checks that the login screen ends up on top.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchTest {

	@Test
	public void splashWithoutStoredSignInEndsOnLoginScreen() {
		// Host.start returns the activity left on top.
		assertTrue(Host.start() instanceof ActLogin);
	}
}
