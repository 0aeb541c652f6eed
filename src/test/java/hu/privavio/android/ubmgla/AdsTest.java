/*
 * Robolectric tests of the ads seen after signing in. The ad bar of the drug list, and the ads in
 * list rows and on drug information, must show the exact images stored in the downloaded
 * Advertising.db3. A click on each must open its web page, or its product, manufacturer, ATC or
 * ingredient screen.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** A tall screen, so that every row of the short lists is laid out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "h1500dp")
public class AdsTest {

	@Test
	public void adBarShowsItsImageFromTheAdvertisingDatabaseAndOpensItsPage() {
		Host.signIn("arzt", "praxis2024");
		Activity list = Host.click(R.id.button_drug_list);
		ImageView ad = (ImageView) list.findViewById(R.id.ad_image);
		assertTrue(ad.isShown());
		assertSameImage(1, ad);

		Host.click(R.id.ad_image);
		// The ad page loads into the WebView shown as R.id.content, and the ad bar is hidden
		// meanwhile.
		assertEquals("http://app.druglist.example/ads/aktion.html", shadowOf((WebView) Host.shown(R.id.content)).getLastLoadedUrl());
		assertFalse(ad.isShown());
	}

	@Test
	public void listRowAndDrugInformationAdsOpenProductManufacturerAtcAndIngredient() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		// A row ad opens the drug's information; its text ends with the back label and the drug's
		// name.
		assertTrue(open(rowAd("Ibuprofen Bergmann 400 mg", 2)).endsWith("Zurück\nIbuprofen Bergmann 400 mg\n"));
		ImageView drugAd = (ImageView) Host.shown(R.id.advertisement);
		assertSameImage(8, drugAd);
		// The drug information's own ad opens the manufacturer's list, grouped under a letter
		// header.
		assertTrue(open(drugAd).startsWith("Hersteller: Bergmann Testarznei AG\nA\nAmlodipin Bergmann 5 mg\n"));

		// After switching tabs, row ads lead to the ATC group and then to the ingredient list.
		Host.click(R.id.c_tab_1);
		assertTrue(open(rowAd("Ramipril Delta 5 mg", 3)).startsWith("ATC: C09AA05\nR\nRamipril Delta 5 mg\n"));
		Host.click(R.id.c_tab_3);
		assertTrue(open(rowAd("Ibuprofen", 4)).startsWith("Wirkstoff: Ibuprofen\nI\nIbuprofen Bergmann 400 mg\n"));
	}

	/** The ad image of the list row whose first line is the text, after checking that it shows the database's image. */
	private static ImageView rowAd(String text, int imageId) {
		ImageView ad = (ImageView) row(Host.top().getWindow().getDecorView(), text).findViewById(R.id.advertisement);
		assertTrue(ad.isShown());
		assertSameImage(imageId, ad);
		return ad;
	}

	/**
	 * Depth-first search for a shown direct child of an AdapterView whose texts begin with the
	 * given line; returns null when none matches.
	 */
	private static View row(View v, String text) {
		// Adding the newline makes the whole first line match exactly, so Ibuprofen does not match
		// Ibuprofen Bergmann 400 mg.
		if (v.getParent() instanceof AdapterView && v.isShown() && Host.texts(v).startsWith(text + "\n")) {
			return v;
		}
		// The loop condition checks instanceof first, so a view that is not a group has no
		// children to search.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = row(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String open(ImageView ad) {
		ad.performClick();
		// settle returns the activity in front once the click's work has run.
		return Host.texts(Host.settle().getWindow().getDecorView());
	}

	/** The view shows the image of the advertising database that the app downloaded. */
	private static void assertSameImage(int imageId, ImageView view) {
		SQLiteDatabase ads = SQLiteDatabase.openDatabase(new File(AppDordeZo.getExternalDbStoragePath(), "Advertising.db3").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The id is an int, so the concatenated query can only hold a number.
		Cursor c = ads.rawQuery("SELECT IMAGE FROM ADIMAGE WHERE IMAGEID = " + imageId, null);
		// An id missing from ADIMAGE leaves the cursor without a row, and the test then fails at
		// getBlob.
		c.moveToFirst();
		byte[] image = c.getBlob(0);
		c.close();
		ads.close();
		// sameAs compares size, pixel format and every pixel of the shown bitmap with the decoded
		// stored image.
		assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(image, 0, image.length)));
	}
}
