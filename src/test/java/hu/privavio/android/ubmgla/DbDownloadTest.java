/*
 * Signs in on a device without databases and drives the download the app offers after its check,
 * then checks the installed files, the version rows and the prefs. The failure cases swap an
 * archive in the server's data directory for a broken or altered one, then sign in. The original
 * bytes are written back in a finally block before any assertion, so later tests get the served
 * data unchanged.
 */
package hu.privavio.android.ubmgla;

import static hu.privavio.android.ubmgla.DbCheckTest.dialogText;
import static hu.privavio.android.ubmgla.DbCheckTest.shown;
import static hu.privavio.android.ubmgla.DbCheckTest.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/**
 * The first start after a sign-in on a device without databases: the check, the offered download
 * and what can go wrong in it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DbDownloadTest {

	/** Signs in as a new user would, up to the download the app offers after its check. */
	private static void signInToDownloadOffer() {
		// Unlike Host.signIn, this stops while the download offer is still showing, so each test
		// decides how to answer it.
		Host.start();
		Host.type(R.id.username, "arzt");
		Host.type(R.id.password, "praxis2024");
		Host.click(R.id.login_button);
		Host.click(R.id.positiveButton);
		Host.click(R.id.btn_accept);
	}

	/** A file of the stand-in server's data. */
	private static File served(String name) throws IOException {
		// The server is started before the data directory property that the path is built from is
		// read.
		StandInServer.start();
		return new File(System.getProperty("standin.server.dir"), name);
	}

	private static File db(String name) {
		return new File(AppDordeZo.getExternalDbStoragePath(), name + ".db3");
	}

	@Test
	public void firstStartChecksOffersAndDownloadsTheDatabases() {
		signInToDownloadOffer();
		assertTrue(shown("Datenbanken werden geprüft …"));
		assertEquals("Datenaktualisierung\nEs sind neue Daten verfügbar. Jetzt herunterladen?\nOK\nNein\n", dialogText());
		// Nothing is installed while the offer is only showing.
		assertFalse(db("DrugInformation").exists());

		Activity menu = Host.click(R.id.positiveButton);
		assertTrue(menu instanceof ActInitial);
		assertTrue(Host.texts(menu.getWindow().getDecorView()).startsWith("Präparate\nHausliste\n"));
		for (String name : new String[] { "Advertising", "DrugInformation", "DrugTextInformation", "InsuranceCompany" }) {
			assertEquals(name, 1, DbCheckTest.version(name));
		}
		// The read gives -1 when the key is missing, so 0 must have been stored; suffix 3 is also
		// the key that the interrupted and broken-zip tests use.
		assertEquals(0, AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT + 3, -1));
		Activity list = Host.click(R.id.button_drug_list);
		assertTrue(Host.texts(list.getWindow().getDecorView()).contains("Amlodipin Bergmann 5 mg"));
	}

	@Test
	public void downloadWithoutConnectionShowsTheNoConnectionDialog() {
		signInToDownloadOffer();
		Host.setNetwork(-1);
		Host.click(R.id.positiveButton);
		assertEquals("Keine Verbindung\nEs besteht keine Internetverbindung. Bitte prüfen Sie Ihre Verbindung.\nOK\n", dialogText());
		assertFalse(db("DrugInformation").exists());
	}

	@Test
	public void interruptedDownloadIsFetchedAgainWhole() throws Exception {
		signInToDownloadOffer();
		// an earlier download stopped after the first kilobyte of the drug information
		byte[] zip = Files.readAllBytes(served("DrugInformation.zip").toPath());
		// Leaves the first 1024 bytes of the real archive in the temp path, with status 1 stored
		// below, as a download cut short would leave them.
		Files.write(new File(AppDordeZo.getExternalDbStorageTempPath(), "DrugInformation.zip").toPath(), Arrays.copyOf(zip, 1024));
		AppDordeZo.getPrefs().edit().putInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT + 3, 1).commit();
		Host.click(R.id.positiveButton);
		// The truncated 1024 bytes alone would not unzip into a database, so an installed file at
		// version 1 means the archive came again in full.
		assertTrue(db("DrugInformation").exists());
		assertEquals(1, DbCheckTest.version("DrugInformation"));
	}

	@Test
	public void brokenZipEndsInTheUnzipError() throws Exception {
		File zip = served("DrugInformation.zip");
		byte[] original = Files.readAllBytes(zip.toPath());
		try {
			// the local header stays, the compressed data after it is junk
			byte[] broken = original.clone();
			// Every byte from offset 64 to the end becomes 0xFF; in a 10,000-byte archive that is
			// 9,936 bytes.
			Arrays.fill(broken, 64, broken.length, (byte) 0xFF);
			Files.write(zip.toPath(), broken);
			Host.signIn("arzt", "praxis2024");
		} finally {
			Files.write(zip.toPath(), original);
		}
		assertEquals("Aktualisierung abgebrochen\nBeim Entpacken der Daten ist ein Fehler aufgetreten.\nOK\n", dialogText());
		// Nothing is installed from the broken archive.
		assertFalse(db("DrugInformation").exists());
		// the next try downloads it again
		assertEquals(0, AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT + 3, -1));
	}

	@Test
	public void databaseForANewerAppAsksForTheAppUpdate() throws Exception {
		File zip = served("InsuranceCompany.zip");
		byte[] original = Files.readAllBytes(zip.toPath());
		File newer = File.createTempFile("InsuranceCompany", ".db3");
		try {
			Files.copy(served("InsuranceCompany.db3").toPath(), newer.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The app version that the database asks for is raised to 5 in a temporary copy, which
			// leaves the served .db3 untouched.
			sql(newer, "UPDATE VERSIONINSURANCECOMPANY SET APPVERSIONNO = ?", 5);
			// The archive is rewritten with that copy as its only entry, under the same name as
			// the served database.
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				out.putNextEntry(new ZipEntry("InsuranceCompany.db3"));
				Files.copy(newer.toPath(), out);
			}
			Host.signIn("arzt", "praxis2024");
		} finally {
			Files.write(zip.toPath(), original);
			newer.delete();
		}
		// The required version lands in prefs as 5; the default 0 would show a missing key.
		assertEquals(5, AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_APP_VERSION_REQUIED, 0));
		Host.click(R.id.initial_header);
		assertEquals("App-Update erforderlich\nFür diese Daten wird eine neuere Version der App benötigt. Bitte aktualisieren Sie die App.\nOK\n",
				dialogText());
		Host.click(R.id.negativeButton);
		// The store intent has no component, so Host.begin recorded it in Host.sent instead of
		// starting it; the last entry is the newest.
		assertEquals(Uri.parse("market://details?id=hu.privavio.android.ubmgla"), Host.sent.get(Host.sent.size() - 1).getData());
	}

	@Test
	public void replacedAdvertisingDatabaseFetchesTheAdContents() throws Exception {
		signInToDownloadOffer();
		File adContents = RuntimeEnvironment.getApplication().getExternalFilesDir("adcontents");
		// content 2 is a video URL; 1 and 3 are HTML kept in the database
		assertArrayEquals(Files.readAllBytes(new File("stubs/ads/spezialvideo.mp4").toPath()),
				Files.readAllBytes(new File(adContents, "adcontent2").toPath()));
		// The directory holds exactly one entry, so nothing beyond the video content is written
		// there.
		assertEquals(1, adContents.list().length);
	}
}
