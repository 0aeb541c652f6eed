/*
 * Keeps its own activity stack of Robolectric controllers: begin pushes a started activity,
 * finishFinished pops finished ones and restarts the one beneath, and top reads the last entry.
 * settle ends every user action here; it drains started activities and services from the
 * application's shadow, runs and advances the main looper, and returns once the app stays idle.
 * start must come first in a test, since it clears the stack and the sent intents, resets storage
 * and network, and launches the splash screen.
 */
package hu.privavio.android.ubmgla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * The host's part that Robolectric leaves out: the device has its storage mounted and a Wi-Fi
 * network, activities and services that the app starts are started, finished ones are destroyed,
 * and the main looper and the app's background tasks run until the app comes to rest. Tests
 * using it run with {@code @LazyApplication(ON)}, so the device is ready before AppDordeZo is
 * created.
 */
public final class Host {

	/**
	 * Ordered bottom to top, so the last entry is the top activity; finished ones stay until
	 * finishFinished removes them.
	 */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** Intents for other apps (mail, dialer, browser) that the app started, oldest first. */
	public static final List<Intent> sent = new ArrayList<>();

	private Host() {
	}

	/** Starts the stand-in server, mounts the storage, then has the app start at ActSplash. */
	public static Activity start() {
		try {
			StandInServer.start();
			// local broadcasts are kept process-wide: the receivers of the activities dropped below go too
			Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
			local.setAccessible(true);
			local.set(null, null);
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stack.clear();
		sent.clear();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		return launch(new Intent(app(), ActSplash.class));
	}

	/** The device's active network: a ConnectivityManager type, or -1 for none. */
	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any negative type sets no active network info at all; otherwise the device gets a
		// connected network of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Launches an activity as the launcher does, then follows the app until it rests. */
	public static Activity launch(Intent intent) {
		// Drops any start the app had already queued, so settle doesn't begin it on top of this
		// launch.
		shadowOf(app()).getNextStartedActivity();
		begin(intent);
		return settle();
	}

	/**
	 * Runs the main looper and waits for the app's background work, starting what the app starts,
	 * until nothing has happened for a while. Returns the activity on top.
	 */
	public static Activity settle() {
		// Gives up after 90 s of wall time even if the app never rests, and returns whatever is on
		// top then.
		long end = System.currentTimeMillis() + 90000;
		long quiet = 0;
		// quiet grows by 20 per idle round, so 30 rounds in a row without work (600) end the loop;
		// any work resets it to 0.
		while (quiet < 600 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent next;
			// Activities first, then services, each drained until the shadow's queue is empty,
			// because setting one up may start another.
			while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
				begin(next);
				busy = true;
			}
			while ((next = shadowOf(app()).getNextStartedService()) != null) {
				runService(next);
				busy = true;
			}
			busy |= finishFinished();
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// The app's AsyncTasks run on this pool; a running or queued task, or pending
			// main-looper work, keeps the loop busy.
			busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			// time runs on as on a device: a task the app has posted for the next seconds comes due
			Duration due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
			// Happens only when nothing else is going on: a task due in 2,000 ms is run by moving
			// the clock 2 s ahead, while one due in 5 s, or one already due, is left alone.
			if (!busy && due.toMillis() > 0 && due.toMillis() <= 3000) {
				shadowOf(Looper.getMainLooper()).idleFor(due);
				busy = true;
			}
			quiet = busy ? 0 : quiet + 20;
			sleep(20);
		}
		return top();
	}

	/** The activity on top of the app's task. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered, so an older dialog still showing under a newer
		// closed one is not returned.
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts and hints of the visible views under a view, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	/** Clicks a view of the top activity (or of the showing dialog) and follows the app. */
	public static Activity click(int id) {
		Dialog d = dialog();
		// A dialog's view wins; if no showing dialog has the id, the top activity is searched, and
		// a view found in neither ends in a NullPointerException.
		View v = d != null && d.findViewById(id) != null ? d.findViewById(id) : top().findViewById(id);
		v.performClick();
		return settle();
	}

	/**
	 * Signs in from the login screen as a user would: welcome accepted, licence accepted, the
	 * databases downloaded through the app's own update. Returns the activity it rests on.
	 */
	public static Activity signIn(String user, String password) {
		return signIn(user, password, "");
	}

	/** As signIn, with an activation code typed into the login screen's coupon field as well. */
	public static Activity signIn(String user, String password, String coupon) {
		start();
		type(R.id.username, user);
		type(R.id.password, password);
		type(R.id.coupon_code, coupon);
		click(R.id.login_button);
		click(R.id.positiveButton);
		// The licence screen is clicked through only when the app shows it, so signIn works both
		// with and without it.
		if (top() instanceof ActLicence) {
			click(R.id.btn_accept);
		}
		// Any dialog still showing here, such as the download offer, gets its positive button;
		// signInToDownloadOffer in DbDownloadTest stops just before this step.
		if (dialog() != null) {
			click(R.id.positiveButton);
		}
		return top();
	}

	/** Types a text into an EditText of the top activity, as the keyboard would. */
	public static void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	private static void collect(View v, StringBuilder sb) {
		// An invisible or gone view leaves out its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// For example, an empty EditText with hint H yields the line " [H]", while a TextView
			// with neither text nor hint yields no line.
			String hint = t instanceof EditText && t.getHint() != null ? " [" + t.getHint() + "]" : "";
			if (t.getText().length() > 0 || hint.length() > 0) {
				sb.append(t.getText()).append(hint).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void begin(Intent intent) {
		// No component means an implicit intent for another app; it is recorded in sent and never
		// started.
		if (intent.getComponent() == null) {
			sent.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// A finishing top is left for finishFinished to destroy instead of being paused and
		// stopped here.
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		// With FLAG_ACTIVITY_CLEAR_TOP, the lowest instance of the class and everything above it
		// are destroyed before a new one is built: [Splash, Initial, Settings] with CLEAR_TOP to
		// Initial becomes [Splash, new Initial].
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i) {
						stack.remove(stack.size() - 1).destroy();
					}
					break;
				}
			}
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Destroys finished activities; the one that comes to the top again is restarted. */
	private static boolean finishFinished() {
		boolean any = false;
		// Scans from the top down, so removing entry i doesn't shift the entries still to be
		// visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> c = stack.remove(i);
				any = true;
				// After the removal, i == size means the removed activity was on top, so the one
				// now on top gets restart and resume as on a device.
				if (i == stack.size()) {
					c.pause().stop().destroy();
					if (!stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
				} else {
					c.destroy();
				}
			}
		}
		return any;
	}

	/** Runs an IntentService's work on this thread, so that settle sees it end. */
	@SuppressWarnings("unchecked")
	private static void runService(Intent intent) {
		try {
			Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends IntentService> c = Robolectric.buildService(cls, intent).create();
			// onHandleIntent is protected in IntentService, hence the reflection; calling it on
			// this thread skips the worker thread IntentService would use.
			Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(c.get(), intent);
			// An exception from the service's work arrives wrapped in InvocationTargetException
			// and is rethrown as IllegalStateException, and destroy is then skipped.
			c.destroy();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Draws the top activity's window as the device's frames do: now, and once more after its view
	 * animations (such as the menu's 500 ms slide) have run their course, so that their listeners run.
	 */
	public static Activity animate() {
		View root = top().getWindow().getDecorView();
		// At least 1×1 pixels, since a window that has not been laid out can report a width or
		// height of 0, which createBitmap rejects.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 2; frame++) {
			try {
				Field info = View.class.getDeclaredField("mAttachInfo");
				info.setAccessible(true);
				Object attachInfo = info.get(root);
				Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
				time.setAccessible(true);
				// Sets the window's drawing time to the current uptime, which view animations read
				// as "now" during the draw.
				time.setLong(attachInfo, SystemClock.uptimeMillis());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			root.draw(canvas);
			settle();
			// One second on the looper clock between the two frames is more than a 500 ms
			// animation takes, so the second draw finds it ended and its listeners run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return settle();
	}

	/** The shown view with this id in the showing dialog or the top activity, or null. */
	public static View shown(int id) {
		Dialog d = dialog();
		View v = d != null ? shown(d.getWindow().getDecorView(), id) : null;
		return v != null ? v : shown(top().getWindow().getDecorView(), id);
	}

	/**
	 * Taps the shown text that contains the given text, as a user would: a button or other
	 * clickable view is clicked, a list row gets its item click. Then follows the app.
	 */
	public static Activity tap(String text) {
		Dialog d = dialog();
		View v = d != null ? withText(d.getWindow().getDecorView(), text) : null;
		v = v != null ? v : withText(top().getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("\"" + text + "\" not shown in:\n" + texts(top().getWindow().getDecorView()));
		}
		// Climbs to the nearest clickable ancestor but stops at a direct child of an AdapterView,
		// which is the list row itself.
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.isClickable()) {
			v.performClick();
		} else if (!(v.getParent() instanceof AdapterView)) {
			throw new AssertionError("\"" + text + "\" is not tappable");
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		return settle();
	}

	private static View shown(View v, int id) {
		// isShown also requires every ancestor to be visible; the search is depth-first, so the
		// first match in tree order is returned.
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View withText(View v, String text) {
		// Matching is by substring: a short text such as "Ja" picks the first shown TextView that
		// contains it anywhere, in depth-first order.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
