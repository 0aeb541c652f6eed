/*
 * Drives the app's daily database check through Host. Each test signs in, edits the installed
 * SQLite files or the prefs directly, moves the recorded check time back a day and relaunches the
 * splash screen, then reads the showing dialog's text and the databases' version rows. The
 * download, settings and favourites tests reuse these static helpers, so they rely on the file
 * naming, <name>.db3 under the external database path, and on the -1 result for no row.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import hu.privavio.android.ubmgla.utils.GlCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The database check on the next day's start: newer databases, the server's message, a refused
 * user check, an empty database file, and the house list refresh after a change of user.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DbCheckTest {

	/** Runs a statement on a database file. */
	static void sql(File db, String statement, Object... args) {
		// The database is opened read-write and always closed in finally, so a failing statement
		// leaves no handle open on a file the app opens afterwards.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			d.execSQL(statement, args);
		} finally {
			d.close();
		}
	}

	/** Runs a statement on one of the app's databases. */
	static void sql(String name, String statement, Object... args) {
		sql(new File(AppDordeZo.getExternalDbStoragePath(), name + ".db3"), statement, args);
	}

	/** The first column of the first row of a query on one of the app's databases. */
	static int number(String name, String query, String... args) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(AppDordeZo.getExternalDbStoragePath(), name + ".db3").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = d.rawQuery(query, args)) {
			// Returns -1 when the query yields no row, which stays apart from the 0 and 1 answers
			// of the boolean queries the tests pass in; the cursor is closed before the database.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			d.close();
		}
	}

	static int version(String name) {
		// The table name is built from the upper-cased name: "DrugInformation" reads VERSIONNO
		// from VERSIONDRUGINFORMATION.
		return number(name, "SELECT VERSIONNO FROM VERSION" + name.toUpperCase());
	}

	/** The texts of the showing dialog. */
	static String dialogText() {
		Dialog d = Host.dialog();
		// Null when no dialog is showing, so assertNull can check that a start ended without any
		// dialog.
		return d == null ? null : Host.texts(d.getWindow().getDecorView());
	}

	/** Whether a dialog with this text has been shown (and is closed again). */
	static boolean shown(String text) {
		// ShadowDialog keeps every dialog ever shown; only closed ones count here, which catches
		// progress dialogs that came and went during a settle.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The app's next start. */
	private static Activity restart() {
		// Launches on top of the current Host stack without Host.start, so the server, the mounted
		// storage and the network setting stay as they are.
		return Host.launch(new Intent(RuntimeEnvironment.getApplication(), ActSplash.class));
	}

	/** The app's next start, a day after its last check. */
	private static void nextDay() {
		long last = AppDordeZo.getPrefs().getLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, 0);
		// Moves the recorded check one day earlier: a check at T is stored as T minus 86,400,000
		// ms, so the next start finds the daily check due.
		AppDordeZo.getPrefs().edit().putLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, last - DateUtils.DAY_IN_MILLIS).commit();
		restart();
	}

	/** The last successful sign-in lies this many days back. */
	private static void lastSignIn(int days) {
		// The product is a long because DAY_IN_MILLIS is a long; 15 days go 1,296,000,000 ms back
		// from now, formatted in the default time zone and written to every USER row.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS));
		sql("SystemLocal", "UPDATE USER SET LAST_SSO_DATE = ?", date);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void nextDayUpdatesTheNewerDatabasesSetToUpdateAutomatically() {
		Host.signIn("arzt", "praxis2024");
		sql("DrugInformation", "UPDATE VERSIONDRUGINFORMATION SET VERSIONNO = 0");
		sql("DrugTextInformation", "UPDATE VERSIONDRUGTEXTINFORMATION SET VERSIONNO = 0");
		// DbSettingsTest shows that the texts row's checkbox clears the key with suffix 4; with
		// that key false here, the text database is expected to stay behind.
		AppDordeZo.getPrefs().edit().putBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL + 4, false).commit();

		nextDay();
		assertEquals("Datenaktualisierung\nEs sind neue Daten verfügbar. Jetzt herunterladen?\nOK\nNein\n", dialogText());
		Host.click(R.id.positiveButton);
		// Only the database still set to update automatically is raised: DrugInformation goes from
		// 0 to 1 and DrugTextInformation keeps 0.
		assertEquals(1, version("DrugInformation"));
		assertEquals(0, version("DrugTextInformation"));
		// the check of this start is recorded
		assertTrue(System.currentTimeMillis() - AppDordeZo.getPrefs().getLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, 0) < 60000);
	}

	@Test
	public void serverMessageShowsAfterTheCheck() throws Exception {
		Host.signIn("arzt", "praxis2024");
		File message = new File("stubs/server/dbmessage.txt");
		// The original bytes are kept so the shared server file can be written back whatever
		// happens in between, before any assertion runs.
		byte[] original = Files.readAllBytes(message.toPath());
		try {
			Files.write(message.toPath(), "\nWartung am Sonntag von 8 bis 10 Uhr\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			nextDay();
		} finally {
			Files.write(message.toPath(), original);
		}
		// Only the appended message line and the close button show, and the main menu is the
		// activity on top under the dialog.
		assertEquals("Wartung am Sonntag von 8 bis 10 Uhr\nSchließen\n", dialogText());
		assertTrue(Host.top() instanceof ActInitial);
	}

	@Test
	public void advertisingArchiveWithoutItsDatabaseKeepsTheInstalledOne() throws Exception {
		Host.signIn("arzt", "praxis2024");
		sql("Advertising", "UPDATE VERSIONADVERTISING SET VERSIONNO = 0");
		File zip = new File(System.getProperty("standin.server.dir"), "Advertising.zip");
		byte[] original = Files.readAllBytes(zip.toPath());
		try {
			// An archive with no entries at all, so the served archive holds no database file.
			new ZipOutputStream(new FileOutputStream(zip)).close();
			nextDay();
		} finally {
			Files.write(zip.toPath(), original);
		}
		assertTrue(new File(AppDordeZo.getExternalDbStoragePath(), "Advertising.db3").exists());
		assertEquals(string(R.string.alert_temp_error_title) + "\n" + string(R.string.alert_temp_error_message) + "\nJa\n", dialogText());

		// tried again, the check goes through; a day later, back from the settings, the check runs
		// again instead of the answered alert
		Host.click(R.id.positiveButton);
		// By the retry the finally block has already put the real archive back, so this update
		// reaches version 1.
		assertEquals(1, version("Advertising"));
		Host.click(R.id.button_settings);
		// The date is set relative to now rather than through nextDay, which would also relaunch
		// the splash screen.
		AppDordeZo.getPrefs().edit().putLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).commit();
		Host.top().onBackPressed();
		assertTrue(Host.settle() instanceof ActInitial);
		assertTrue(System.currentTimeMillis() - AppDordeZo.getPrefs().getLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, 0) < 60000);
	}

	@Test
	public void checkResultsReachTheAppOnly() {
		Host.signIn("arzt", "praxis2024");
		assertEquals(1, version("DrugInformation"));
		// Robolectric records here the broadcasts sent through the Context; any action with the
		// DbCheckService prefix found in this list fails the test.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertFalse(sent.getAction(), sent.getAction().startsWith(AppDordeZo.TAG + ".DbCheckService."));
		}
	}

	@Test
	public void refusedUserCheckShowsTheReasonAndSignsOut() {
		Host.signIn("arzt", "praxis2024");
		// the password was changed elsewhere: the stored one is refused
		AppDordeZo.getPrefs().edit().putString(AppDordeZo.PREF_OLD_PASSWORD_ENCRYPTED, GlCipher.passencrypt("praxis2023")).commit();
		// 13 days stays below the 15 used in the next test, where the sign-out comes without any
		// dialog; here the reason for the refusal is shown.
		lastSignIn(13);

		nextDay();
		assertEquals(string(R.string.login_incorrect_data) + "\nOK\n", dialogText());
		assertTrue(Host.click(R.id.positiveButton) instanceof ActLogin);
		assertFalse(AppDordeZo.getPrefs().contains(AppDordeZo.PREF_USER_ID));
	}

	@Test
	public void fourteenDaysWithoutSignInSignsOut() {
		// refused user check
		Host.signIn("arzt", "praxis2024");
		AppDordeZo.getPrefs().edit().putString(AppDordeZo.PREF_OLD_PASSWORD_ENCRYPTED, GlCipher.passencrypt("praxis2023")).commit();
		lastSignIn(15);
		nextDay();
		// Past the limit no reason is shown: the user is signed out silently, and the next start
		// lands on the login screen.
		assertNull(dialogText());
		assertFalse(AppDordeZo.getPrefs().contains(AppDordeZo.PREF_USER_ID));
		assertTrue(restart() instanceof ActLogin);

		// no connection for the check
		Host.signIn("arzt", "praxis2024");
		lastSignIn(15);
		// -1 leaves the device with no active network, so the check can't reach the server; the
		// sign-out still happens because of the sign-in's age alone.
		Host.setNetwork(-1);
		nextDay();
		assertFalse(AppDordeZo.getPrefs().contains(AppDordeZo.PREF_USER_ID));
		assertTrue(restart() instanceof ActLogin);
	}

	@Test
	public void emptyDatabaseFileIsLoadedAgainOnTheNextStart() throws Exception {
		Host.signIn("arzt", "praxis2024");
		// the text database's file is left empty, e.g. by a full storage
		Files.write(new File(AppDordeZo.getExternalDbStoragePath(), "DrugTextInformation.db3").toPath(), new byte[0]);
		// A plain restart, not nextDay: the zero-byte file alone makes the start offer a download.
		restart();
		assertEquals("Datenaktualisierung\nEs sind neue Daten verfügbar. Jetzt herunterladen?\nOK\nNein\n", dialogText());
		Host.click(R.id.positiveButton);
		assertEquals(1, version("DrugTextInformation"));
	}

	@Test
	public void signInAsAnotherUserMarksThatUsersFavourites() {
		Host.signIn("arzt", "praxis2024");
		sql("SystemLocal", "INSERT INTO HOUSELIST (PRODUCTID, USERNAME) VALUES (?, ?), (?, ?)", 1005, "arzt", 1009, "apotheke");
		sql("DrugInformation", "UPDATE PRODUCT SET HOUSELIST = 1 WHERE PRODUCTID = ?", 1005);
		Host.click(R.id.button_settings);
		Host.click(R.id.logut);
		Host.click(R.id.positiveButton);

		Host.signIn("apotheke", "rezept2024");
		assertTrue(shown(string(R.string.caching_in_progress)));
		// HOUSELIST = '1' yields 1 or 0, but a NULL column yields NULL, which is why 1005 is
		// checked a second time with IS NULL.
		assertEquals(1, number("DrugInformation", "SELECT HOUSELIST = '1' FROM PRODUCT WHERE PRODUCTID = 1009"));
		assertEquals(0, number("DrugInformation", "SELECT HOUSELIST = '1' FROM PRODUCT WHERE PRODUCTID = 1005"));
		assertEquals(1, number("DrugInformation", "SELECT HOUSELIST IS NULL FROM PRODUCT WHERE PRODUCTID = 1005"));
		// The default true makes a missing key fail as well, so the flag must have been stored as
		// false after the refresh.
		assertFalse(AppDordeZo.getPrefs().getBoolean(AppDordeZo.PREF_USER_CHANGED_BOOL, true));
	}
}
