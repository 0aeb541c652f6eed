/*
 * Opens single drugs from the drug list and checks their detail tabs: basic data and the filtered
 * lists its cells lead to, texts, the SPC text behind an activation code, packages with prices,
 * contact actions and ads. The tab ids are fixed per tab, not per position: c_tab_4 is the package
 * tab and c_tab_5 the contact tab whether or not c_tab_3 is listed.
 */
package hu.privavio.android.ubmgla;

import static hu.privavio.android.ubmgla.Lists.find;
import static hu.privavio.android.ubmgla.Lists.open;
import static hu.privavio.android.ubmgla.Lists.press;
import static hu.privavio.android.ubmgla.Lists.rows;
import static hu.privavio.android.ubmgla.Lists.shown;
import static hu.privavio.android.ubmgla.Lists.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DrugInformationTest {

	private static void drug(String name) {
		Host.click(R.id.button_drug_list);
		open(name);
	}

	private static String filter() {
		// The title is read first because btn_del is pressed right after, to clear the filter
		// before the next step.
		String title = ((TextView) find(R.id.filter_text)).getText().toString();
		press(R.id.btn_del);
		return title;
	}

	@Test
	public void basicDataShowsPrescriptionMarkerAndItsCellsOpenTheirLists() {
		Host.signIn("arzt", "praxis2024");
		drug("Amlodipin Bergmann 5 mg");
		assertEquals("Info\nTexte\nPackungen\nKontakt\n", Host.texts(find(R.id.custom_tabs)));
		press(2000);
		assertTrue(shown(), shown().contains("Verschreibungspflichtig"));
		press(R.id.positiveButton);

		tap("Amlodipin  (5 mg)");
		assertEquals("Wirkstoff: Amlodipin", filter());
		open("Amlodipin Bergmann 5 mg");
		tap("C08CA01 (Amlodipin)");
		assertEquals("ATC: C08CA01", filter());

		// two ICD-10 codes: the choice dialog
		open("Ibuprofen Bergmann 400 mg");
		// Both codes share one cell, so tapping it opens a choice list with one row per code.
		tap("M79.1 (Myalgie)\nR51 (Kopfschmerz)");
		assertEquals(Arrays.asList("M79.1", "R51"), rows());
		open("R51");
		assertEquals("ICD-10: Kopfschmerz", filter());
	}

	@Test
	public void textTabShowsTheTexts() {
		Host.signIn("arzt", "praxis2024");
		drug("Ibuprofen Bergmann 400 mg");
		press(R.id.c_tab_2);
		// Each row joins a section's title and text with " | "; index 3 is the fourth section.
		assertEquals("Anwendungsgebiete | Leichte bis mäßig starke Schmerzen wie Kopf-, Zahn- und Regelschmerzen. Fieber.", rows().get(0));
		assertEquals("Nebenwirkungen | Häufig: Magenbeschwerden, Übelkeit, Sodbrennen.", rows().get(3));
	}

	@Test
	public void tabTappedWhileTheDrugLoadsDoesNothing() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		// the drug's load waits behind this task, as behind a slow database
		Semaphore database = new Semaphore(0);
		// SERIAL_EXECUTOR runs one task at a time, so any work queued behind this blocked task
		// waits until the release.
		AsyncTask.SERIAL_EXECUTOR.execute(database::acquireUninterruptibly);
		// Clicked directly rather than through Host.click, so nothing settles before the tab is
		// tapped.
		Lists.row("Ibuprofen Bergmann 400 mg").findViewById(R.id.list_item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		try {
			find(R.id.custom_tabs).findViewById(R.id.c_tab_2).performClick();
		} finally {
			// Released in finally so the executor isn't left blocked for the rest of the run if
			// the tap throws.
			database.release();
		}
		Host.settle();
		// After the load the tab bar is the usual four-tab one, so the early tap changed nothing.
		assertEquals("Info\nTexte\nPackungen\nKontakt\n", Host.texts(find(R.id.custom_tabs)));
	}

	@Test
	public void spcTabShowsTheSpcTextOnceTheModuleIsUnlocked() {
		// The third argument goes into the coupon field and adds the Fachinfo tab.
		Host.signIn("apotheke", "rezept2024", "SPC-4711");
		drug("Ibuprofen Bergmann 400 mg");
		assertEquals("Info\nTexte\nFachinfo\nPackungen\nKontakt\n", Host.texts(find(R.id.custom_tabs)));
		press(R.id.c_tab_3);
		// The page is read from the shadow's last loadDataWithBaseURL call, which gives the HTML
		// the app built.
		String page = shadowOf((WebView) find(R.id.drug_info_tab3_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h4>1. Bezeichnung des Arzneimittels</h4><p>Ibuprofen Bergmann 400 mg, Filmtabletten</p>"));

		// an SPC text in two parts shows each part once
		Host.top().onBackPressed();
		Host.settle();
		open("Ramipril Delta 5 mg");
		press(R.id.c_tab_3);
		page = shadowOf((WebView) find(R.id.drug_info_tab3_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("20095 Hamburg</p><h4>11. Stand der Information</h4><p>Juni 2025</p></body>"));
	}

	@Test
	public void packagesShowTheirPricesUnderTheirKinds() {
		Host.signIn("arzt", "praxis2024");
		drug("Metformin Alpha 850 mg");
		press(R.id.c_tab_4);
		// The second package's difference is its AVP minus its Festbetrag: 17.86 − 16.99 = 0.87 €;
		// the first package has 12.01 for both and shows no difference.
		assertEquals(Arrays.asList(
				"30 Filmtabletten (N1) | Alpha Beispielpharma GmbH | Zuzahlung | 5.00 € | AVP | 12.01 € | PZN | 12351526 | Festbetrag | 12.01 €",
				"120 Filmtabletten (N3) | Alpha Beispielpharma GmbH | Zuzahlung | 5.00 € | AVP | 17.86 € | PZN | 12351897 | Festbetrag | 16.99 €"
						+ " | Differenz zum Festbetrag | 0.87 €"), rows());
		Host.top().onBackPressed();
		Host.settle();
		open("Cetirizin Bergmann 10 mg");
		press(R.id.c_tab_4);
		assertEquals("20 Filmtabletten | Bergmann Testarznei AG | UVP | 6.95 € | PZN | 12347080", rows().get(0));
	}

	@Test
	public void contactDialsMailsAndOpensTheWebsite() {
		Host.signIn("arzt", "praxis2024");
		drug("Paracetamol Alpha 500 mg");
		press(R.id.c_tab_5);
		tap("030 5550100");
		// Dialing sends an intent with a tel: URI, which Host keeps in Host.sent because it has no
		// component.
		assertEquals("tel:030 5550100", Host.sent.get(0).getData().toString());
		tap("info@alpha-beispielpharma.example");
		// The mail intent arrives wrapped in the EXTRA_INTENT of the sent intent.
		Intent mail = Host.sent.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("info@alpha-beispielpharma.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		tap("www.alpha-beispielpharma.example");
		// The website loads in the app's own WebView rather than through an intent.
		assertEquals("http://www.alpha-beispielpharma.example", shadowOf(Lists.first(WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void productAndCompanyAdsShowAndOpenTheirTargets() {
		Host.signIn("arzt", "praxis2024");
		drug("Ibuprofen Bergmann 400 mg");
		ImageView ad = (ImageView) find(R.id.advertisement);
		assertNotNull(ad.getDrawable());
		ad.performClick();
		Host.settle();
		// Clicking the product ad opens the list filtered by the product's manufacturer.
		assertEquals("Hersteller: Bergmann Testarznei AG", filter());

		open("Ibuprofen Bergmann 400 mg");
		press(R.id.c_tab_5);
		press(R.id.positiveButton);
		View companyAd = find(R.id.advertisement_company);
		companyAd.performClick();
		Host.settle();
		assertEquals("Cetirizin Bergmann 10 mg", ((TextView) find(R.id.header_detailed).findViewById(R.id.title)).getText().toString());
	}
}
