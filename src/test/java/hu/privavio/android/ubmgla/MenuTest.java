/*
 * Checks the initial screen's menu. The header folds the menu away and back. Each menu button
 * opens its activity with a known text, and Back returns to ActInitial. The special buttons, which
 * come from the advertising database, open text or video screens and still fit the menu when one
 * advertisement is removed.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import de.weldazo.dordezo.specials.ActSpecialVideo;
import de.weldazo.dordezo.specials.ActSpecials;

import hu.privavio.android.ubmgla.barcodescanner.ActBarcodeScanner;
import hu.privavio.android.ubmgla.news.ActNews;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MenuTest {

	@Test
	public void headerClosesAndOpensTheMenuAndEachButtonOpensItsScreen() {
		Host.signIn("arzt", "praxis2024");
		assertTrue(screen().contains("Präparate"));
		Host.click(R.id.initial_header);
		// Host.animate lets the header's change finish before the screen text is read again.
		Host.animate();
		assertFalse(screen().contains("Präparate"));
		Host.click(R.id.initial_header);
		Host.animate();
		assertTrue(screen().contains("Präparate"));

		// Each row holds the button id, the activity class it must open and a text that screen
		// must show. An empty text passes contains on any screen, so those rows check only the
		// class.
		Object[][] buttons = { { R.id.button_drug_list, ActTabRoot.class, "Präparat suchen" },
				{ R.id.button_favorites, ActTabRoot.class, "Hausliste durchsuchen" }, { R.id.button_news, ActNews.class, "" },
				{ R.id.button_settings, ActSettings.class, "Abmelden" }, { R.id.button_barcodescanner, ActBarcodeScanner.class, "" },
				{ R.id.button_services, ActPharmaService.class, "Cura Musterwerk KG" } };
		for (Object[] button : buttons) {
			Activity screen = Host.click((Integer) button[0]);
			assertEquals(button[1], screen.getClass());
			assertTrue(screen().contains((String) button[2]));
			screen.onBackPressed();
			// Back must leave ActInitial on top so the next button is clicked from the same menu.
			assertTrue(Host.settle() instanceof ActInitial);
		}
	}

	@Test
	public void specialButtonsOfTheNewAdvertisingDatabaseOpenTheirTextAndVideo() {
		Activity initial = Host.signIn("arzt", "praxis2024");
		for (int id : new int[] { R.id.button_specials1, R.id.button_specials2, R.id.button_specials3 }) {
			assertEquals(View.VISIBLE, initial.findViewById(id).getVisibility());
		}
		Activity text = Host.click(R.id.button_specials1);
		assertTrue(text instanceof ActSpecials);
		// ActSpecials loads its page as data with a base URL, so the shadow's last
		// loadDataWithBaseURL call is read.
		assertTrue(shadowOf((WebView) text.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Spezial: Schmerztherapie"));
		text.onBackPressed();
		Host.settle();

		Activity video = Host.click(R.id.button_specials2);
		assertTrue(video instanceof ActSpecialVideo);
		// Only the end of the video path is checked, so its directory does not matter.
		assertTrue(shadowOf((VideoView) video.findViewById(R.id.specialVideoView)).getVideoPath().endsWith("adcontent2"));
		assertTrue(screen().contains("Zum Präparat >>>"));
	}

	@Test
	public void shownSpecialButtonsFitTheMenuWhenTheMiddleOneIsMissing() {
		Host.signIn("arzt", "praxis2024");
		SQLiteDatabase ads = SQLiteDatabase.openDatabase(new File(AppDordeZo.getExternalDbStoragePath(), "Advertising.db3").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Deletes the advertisement rows with PLACEID 101 directly in the database file, so the
		// app sees fewer specials at its next start.
		ads.execSQL("DELETE FROM ADVERTISEMENT WHERE PLACEID = 101");
		ads.close();
		// Launching through ActSplash again rebuilds the initial screen from the changed database.
		Activity initial = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ActSplash.class));
		View set = initial.findViewById(R.id.speicalbuttonset);
		View last = initial.findViewById(R.id.button_specials3);
		assertTrue(last.isShown());
		// The message gives both values when the last special reaches past the bottom of its
		// button set.
		assertTrue(last.getBottom() + " > " + set.getHeight(), last.getBottom() <= set.getHeight());
	}

	private static String screen() {
		return Host.texts(Host.top().getWindow().getDecorView());
	}
}
