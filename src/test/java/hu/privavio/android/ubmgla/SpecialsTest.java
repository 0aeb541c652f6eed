package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import de.weldazo.dordezo.specials.ActSpecialVideo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowVideoView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpecialsTest {

	@Test
	public void textSpecialShowsItsPageAndItsLinksOpenTextVideoAndProduct() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_specials1);
		WebView page = (WebView) Host.shown(R.id.content);
		// The page is loaded as data with a base URL, not by URL, so the HTML is checked through
		// the last loadDataWithBaseURL call.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Spezial: Schmerztherapie in der Selbstmedikation</h2>"));

		follow(page, "mmi://text/3");
		// A text link replaces the page in the same WebView rather than opening a new screen.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Spezial: Schmerztherapie, Teil 2</h2>"));
		assertTrue(follow(page, "mmi://video/2") instanceof ActSpecialVideo);
		// Leaves the video screen so the product link is followed from the text page.
		Host.click(R.id.specialVideoBackButton);
		Activity drug = follow(page, "mmi://product/1005");
		assertTrue(drug instanceof ActTabRoot);
		assertTrue(Host.texts(drug.getWindow().getDecorView()).contains("Ibuprofen Bergmann 400 mg"));
	}

	@Test
	public void videoSpecialPlaysItsDownloadedVideoAndItsButtonOpensTheDrug() throws Exception {
		Host.signIn("arzt", "praxis2024");
		Activity special = Host.click(R.id.button_specials2);
		// The video is saved under adcontents as "adcontent" plus the content id, here 2.
		File video = new File(special.getExternalFilesDir("adcontents"), "adcontent2");
		// Byte equality with the file the server sends shows the whole download arrived unchanged.
		assertArrayEquals(Files.readAllBytes(new File("stubs/ads/spezialvideo.mp4").toPath()), Files.readAllBytes(video.toPath()));
		VideoView player = (VideoView) special.findViewById(R.id.specialVideoView);
		assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
		assertEquals("Zum Präparat >>>", ((Button) special.findViewById(R.id.specialVideoDrugButton)).getText().toString());

		Activity drug = Host.click(R.id.specialVideoDrugButton);
		assertTrue(drug instanceof ActTabRoot);
		assertTrue(Host.texts(drug.getWindow().getDecorView()).contains("Ibuprofen Cura 400 mg"));
	}

	@Test
	public void videoSpecialPlaysNoFailedDownloadButItsKeptVideoWhileTheServerIsDown() throws Exception {
		Host.signIn("arzt", "praxis2024");
		SQLiteDatabase ads = SQLiteDatabase.openDatabase(new File(AppDordeZo.getExternalDbStoragePath(), "Advertising.db3").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Content 4 points at a video whose download is expected to fail.
		ads.execSQL("INSERT INTO ADCONTENT VALUES (4, 'http://app.druglist.example/ads/fehlt.mp4', 'Video')");
		ads.close();
		Activity missing = Host.launch(new Intent(Host.top(), ActSpecialVideo.class).putExtra("contentid", "4"));
		// A failed download leaves no video path set, so nothing is played.
		assertNull(shadowOf((VideoView) missing.findViewById(R.id.specialVideoView)).getVideoPath());

		StandInServer.stop();
		try {
			Activity kept = Host.launch(new Intent(Host.top(), ActSpecialVideo.class).putExtra("contentid", "2"));
			// With the server down, the adcontent2 file already on disk is played.
			assertEquals(new File(kept.getExternalFilesDir("adcontents"), "adcontent2").getAbsolutePath(),
					shadowOf((VideoView) kept.findViewById(R.id.specialVideoView)).getVideoPath());
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void videoSpecialButtonOpensUrlAtcIngredientAndManufacturerTargets() {
		Host.signIn("arzt", "praxis2024");
		// the ad's target as set in the advertising database, the title and a row of the screen it opens
		String[][] targets = {
				{ "TARGETURL = 'http://app.druglist.example/ads/aktion.html'", "Zurück", "http://app.druglist.example/ads/aktion.html" },
				{ "TARGETPRODUCTATC = 'M01AE01'", "ATC: M01AE01", "Ibuprofen Cura 400 mg" },
				{ "TARGETPRODUCTMOLECULE = 6", "Wirkstoff: Ibuprofen", "Ibuprofen Bergmann 400 mg" },
				{ "TARGETPRODUCTCOMPANY = 3", "Hersteller: Cura Musterwerk KG", "Omeprazol Cura 20 mg" } };
		for (String[] target : targets) {
			SQLiteDatabase ads = SQLiteDatabase.openDatabase(new File(AppDordeZo.getExternalDbStoragePath(), "Advertising.db3").getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			// All target columns are reset first, so only this round's target is set for place
			// 101.
			ads.execSQL("UPDATE ADVERTISEMENT SET TARGETURL = NULL, TARGETPRODUCTID = 0, TARGETPRODUCTATC = NULL, "
					+ "TARGETPRODUCTMOLECULE = 0, TARGETPRODUCTCOMPANY = 0, " + target[0] + " WHERE PLACEID = 101");
			ads.close();
			// the menu reads its buttons anew, as after a database update
			GlMenu.getSpecialMenuButtons(true);
			// as the menu's second special button starts it
			Host.launch(new Intent(Host.top(), ActSpecialVideo.class).putExtra("buttonid", 101).putExtra("contentid", "2"));

			Activity opened = Host.click(R.id.specialVideoDrugButton);
			String screen = Host.texts(opened.getWindow().getDecorView());
			assertTrue(target[0], opened instanceof ActTabRoot);
			// The title must be the first line of the screen text and the expected row a whole
			// line of it; the URL case opens a screen titled "Zurück".
			assertTrue(screen, screen.startsWith(target[1] + "\n") && screen.contains(target[2] + "\n"));
		}
	}

	/** Follows a link of the page as a tap on it would. */
	private static Activity follow(WebView page, String url) {
		// The return value of shouldOverrideUrlLoading is ignored; settle returns the activity in
		// front once the link has been handled.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		return Host.settle();
	}
}
