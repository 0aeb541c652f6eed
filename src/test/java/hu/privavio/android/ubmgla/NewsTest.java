/*
 * Exercises the news screen: feed items with their images, and opening and mailing an item. It
 * also keeps the open item beside the list when a tablet screen is recreated. When offline or when
 * StandInServer is stopped, it falls back to the list kept from an earlier visit. The last test
 * edits the feed file on disk for one run and always restores it.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewsTest {

	/**
	 * The first item's link, expected as the page the item opens and at the end of the mailed
	 * text.
	 */
	private static final String ITEM = "http://rss.newsfeed.example/artikel.php?id=1";

	@Test
	public void feedShowsItemsWithImageAndAnItemOpensAndIsMailed() {
		Host.signIn("arzt", "praxis2024");
		Activity news = Host.click(R.id.button_news);

		String screen = Host.texts(news.getWindow().getDecorView());
		assertTrue(screen, screen.contains("MON, 02 DEC 2024 09:00:00 +0100\nNEUE DATENBANKVERSION VERFÜGBAR\n"
				+ "Die Arzneimitteldaten wurden aktualisiert.  Laden Sie die neue Version in den Einstellungen herunter.\n"));
		assertTrue(screen, screen.contains("FESTBETRÄGE ZUM QUARTALSBEGINN"));
		ImageView image = (ImageView) Host.shown(R.id.image);
		String url = "http://rss.newsfeed.example/img/nachricht1.png";
		assertEquals(url, image.getContentDescription());
		assertNotNull(image.getDrawable());
		// A fetched image is saved under the images path as the md5 of its URL plus ".png".
		assertTrue(new File(AppDordeZo.getImagesPath(), AppDordeZo.md5(url) + ".png").isFile());

		Host.tap("NEUE DATENBANKVERSION");
		assertEquals(ITEM, shadowOf((WebView) Host.shown(R.id.content)).getLastLoadedUrl());
		Host.shown(R.id.send_email_button).performClick();
		Host.settle();
		// Host.sent holds the intents the app sent; the first one is the share mail.
		Intent mail = Host.sent.get(0);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("News von " + ITEM, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + ITEM));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheOpenItemStaysBesideTheListWhenTheScreenIsRecreated() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_news);
		Host.tap("NEUE DATENBANKVERSION");
		// After recreate the WebView is looked up again, since the old one belonged to the
		// destroyed activity.
		Host.top().recreate();
		Host.settle();
		WebView item = Lists.first(WebView.class);
		assertNotNull(item);
		assertEquals(ITEM, shadowOf(item).getLastLoadedUrl());
		assertTrue(Lists.shown().contains("FESTBETRÄGE ZUM QUARTALSBEGINN"));
	}

	@Test
	public void offlineTheKeptListShowsAndAnItemAsksForTheNetwork() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_news);
		// The first visit fetches the feed so that a list is kept for the later visit.
		Host.top().onBackPressed();
		Host.settle();

		// With Host.setNetwork(-1) the kept list still shows, but tapping an item opens a dialog
		// that starts with network_na_title.
		Host.setNetwork(-1);
		Activity news = Host.click(R.id.button_news);
		assertTrue(Host.texts(news.getWindow().getDecorView()).contains("FESTBETRÄGE ZUM QUARTALSBEGINN"));
		Host.tap("FESTBETRÄGE");
		assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).startsWith(news.getString(R.string.network_na_title)));
	}

	@Test
	public void theKeptListStaysWhenTheFeedCannotBeFetched() throws Exception {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_news);
		Host.top().onBackPressed();
		Host.settle();

		// The finally block restarts the server even when an assertion fails, so later tests still
		// reach it.
		StandInServer.stop();
		try {
			Activity news = Host.click(R.id.button_news);
			assertTrue(Host.texts(news.getWindow().getDecorView()).contains("FESTBETRÄGE ZUM QUARTALSBEGINN"));
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void anImageTagLeftOpenEndsItsDescription() throws Exception {
		File feed = new File("stubs/news/feed.xml");
		String original = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		try {
			// Dropping the > after nachricht3.png leaves that image tag open. The description must
			// still end cleanly with the text that comes before the tag.
			Files.write(feed.toPath(), original.replace("nachricht3.png\">", "nachricht3.png\"").getBytes(StandardCharsets.UTF_8));
			Host.signIn("arzt", "praxis2024");
			Activity news = Host.click(R.id.button_news);
			String screen = Host.texts(news.getWindow().getDecorView());
			assertTrue(screen, screen.contains("FESTBETRÄGE ZUM QUARTALSBEGINN\nZum neuen Quartal ändern sich einzelne Festbeträge. \n"));
		} finally {
			// The original feed is written back whatever happens, because every test reads this
			// file.
			Files.write(feed.toPath(), original.getBytes(StandardCharsets.UTF_8));
		}
	}
}
