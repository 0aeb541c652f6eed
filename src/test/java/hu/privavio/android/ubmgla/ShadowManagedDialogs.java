/*
 * Makes every Activity's showDialog(id, args), dismissDialog and removeDialog run Activity's own
 * code instead of ShadowActivity's. Each overriding method builds a reflector over the real
 * activity and calls the matching Framework method.
 */
package hu.privavio.android.ubmgla;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds a managed dialog with onCreateDialog(id) and so drops the
 * arguments of showDialog(id, args), where a device calls onCreateDialog(id, args). With this
 * shadow (robolectric.properties names it for every test: a shadow of Activity given to some test
 * classes only clashes with the one kept for subclasses in a shared sandbox) the managed dialogs
 * run the framework's own code, as on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	/**
	 * The activity this shadow belongs to, filled in by Robolectric; every reflector call acts on
	 * it.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Framework.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Framework.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
