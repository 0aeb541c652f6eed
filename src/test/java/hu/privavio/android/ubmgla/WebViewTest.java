/*
 * Taps from the services menu through a manufacturer and a drug to its material page, then checks
 * the page's WebViewClient. A PDF link is shown in an online viewer and brings a mail button; any
 * other link is left to the WebView and hides the button. Host.sent keeps the intents the app
 * started.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Robolectric's WebView renders nothing: a tap on a link is the page's client asked to load it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebViewTest {

	@Test
	public void pageOpensAPdfLinkInTheViewerMailsItAndLoadsOtherLinksItself() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_services);
		Host.tap("Bergmann Testarznei AG");
		Host.tap("Amlodipin Bergmann 5 mg");
		Host.tap("Einnahmeplan Download");
		WebView page = (WebView) Host.shown(R.id.content);
		assertEquals("http://app.druglist.example/ads/servicematerial.html", shadowOf(page).getLastLoadedUrl());
		// An ordinary page shows no mail button.
		assertNull(Host.shown(R.id.send_email_button));

		String pdf = "http://app.druglist.example/ads/einnahmeplan.pdf";
		// handled: the WebView does not load the raw PDF over the viewer
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pdf));
		// The viewer URL is its prefix with the PDF URL appended as it is, unencoded.
		assertEquals("https://docs.google.com/viewer?url=" + pdf, shadowOf(page).getLastLoadedUrl());
		Host.shown(R.id.send_email_button).performClick();
		Host.settle();
		// The first sent intent wraps the SENDTO mail in EXTRA_INTENT, as a chooser intent does.
		Intent mail = Host.sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Einnahmeplan", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the fixed text, a blank line, then the PDF URL.
		assertEquals("Einnahmeplan zum Ausdrucken für Ihre Patientinnen und Patienten.\n\n" + pdf, mail.getStringExtra(Intent.EXTRA_TEXT));

		// False means the WebView loads the link itself, and the mail button goes away again.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://app.druglist.example/ads/aktion.html"));
		assertNull(Host.shown(R.id.send_email_button));
	}
}
