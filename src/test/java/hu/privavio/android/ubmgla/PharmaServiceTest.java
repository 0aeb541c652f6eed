/*
 * Walks the pharma-service screens from the main menu: companies, then a company's products and
 * services, then a service page whose button sends a mail or dials a number. A user with a sponsor
 * skips the company list. A drug's contact tab reaches the same service pages.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PharmaServiceTest {

	@Test
	public void companiesTheirProductsAndServicesAServiceButtonSendsTheRequestMail() {
		Host.signIn("arzt", "praxis2024");
		// The single letters are section headers of the alphabetical company list.
		assertEquals("B\nBergmann Testarznei AG\nC\nCura Musterwerk KG\nPharma-Service\n", screen(Host.click(R.id.button_services)));

		String products = screen(Host.tap("Bergmann Testarznei AG"));
		assertTrue(products, products.startsWith("Allgemeine Services\nA\nAmlodipin Bergmann 5 mg\nBergmann Testarznei AG\n"
				+ "I\nIbuprofen Bergmann 400 mg\n"));
		assertEquals("ÄRZTEMUSTER\nMuster von Ibuprofen Bergmann 400 mg für Ihre Praxis.\nMuster Anfordern\nZurück\n",
				screen(Host.tap("Ibuprofen Bergmann 400 mg")));

		Host.tap("Muster Anfordern");
		// The app sends a wrapper intent whose EXTRA_INTENT carries the mail, so the mail is taken
		// from there.
		Intent mail = Host.sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// For a SENDTO mail the address sits in the data URI as its scheme-specific part, and it
		// is repeated in EXTRA_EMAIL.
		assertEquals("muster@bergmann-testarznei.example", mail.getData().getSchemeSpecificPart());
		assertArrayEquals(new String[] { "muster@bergmann-testarznei.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Ärztemuster", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void companyServiceButtonDialsItsNumber() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_services);
		Host.tap("Bergmann Testarznei AG");
		Host.tap("Allgemeine Services");
		Host.tap("Hotline Anrufen");
		assertEquals(Intent.ACTION_DIAL, Host.sent.get(0).getAction());
		// ACTION_DIAL opens the dialer with the number as a tel: URI and does not place the call.
		assertEquals("tel:089 5550250", Host.sent.get(0).getDataString());
	}

	@Test
	public void sponsoredUserGetsTheSponsorsProductsAndServicesDirectly() {
		// This account has a sponsor, so the services button leads straight to the sponsor's
		// product list.
		Host.signIn("apotheke", "rezept2024");
		String products = screen(Host.click(R.id.button_services));
		assertTrue(products, products.startsWith("Allgemeine Services\nM\nMetformin Alpha 850 mg\nAlpha Beispielpharma GmbH\n"
				+ "P\nParacetamol Alpha 500 mg\n"));
		assertTrue(screen(Host.tap("Allgemeine Services")).startsWith("SERVICETELEFON\n"));
	}

	@Test
	public void contactTabOfADrugOpensItsOfferedServices() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		Host.tap("Amlodipin Bergmann 5 mg");
		Host.tap(Host.top().getString(R.string.tab_d_kontakt));
		// The contact tab first asks for confirmation; the right-hand button then opens a service
		// page.
		Host.click(R.id.positiveButton);
		Host.shown(R.id.right).performClick();
		assertTrue(screen(Host.settle()).startsWith("EINNAHMEPLAN\n"));
		Host.top().onBackPressed();
		// Back returns to a list that shows the drug together with its company.
		assertTrue(screen(Host.settle()).contains("Amlodipin Bergmann 5 mg\nBergmann Testarznei AG\n"));
	}

	private static String screen(Activity a) {
		return Host.texts(a.getWindow().getDecorView());
	}
}
