/*
 * Follows a drug's package tab into the price comparison. A package row lists its price group, and
 * choosing another maker's package offers to switch to that drug. A package without a price group
 * opens nothing new.
 */
package hu.privavio.android.ubmgla;

import static hu.privavio.android.ubmgla.Lists.find;
import static hu.privavio.android.ubmgla.Lists.open;
import static hu.privavio.android.ubmgla.Lists.press;
import static hu.privavio.android.ubmgla.Lists.rows;
import static hu.privavio.android.ubmgla.Lists.shown;
import static hu.privavio.android.ubmgla.Lists.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PackageInformationTest {

	private static String drugShown() {
		// The drug in view is read from the title inside the detailed header.
		return ((TextView) find(R.id.header_detailed).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void priceComparisonListsThePriceGroupAndSwitchesToTheChosenDrug() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		open("Ibuprofen Bergmann 400 mg");
		press(R.id.c_tab_4);
		// A row reads as package, company, price label, price, PZN label and number, joined by " |
		// ".
		assertEquals("20 Filmtabletten | Bergmann Testarznei AG | AVP | 7.05 € | PZN | 12349676", rows().get(0));

		open("20 Filmtabletten");
		// Opening the package lists its whole price group; here the cheaper package comes first.
		assertEquals(Arrays.asList("20 Filmtabletten | Cura Musterwerk KG | AVP | 6.89 € | PZN | 12350780",
				"20 Filmtabletten | Bergmann Testarznei AG | AVP | 7.05 € | PZN | 12349676"), rows());
		open("Cura Musterwerk KG");
		assertTrue(shown(), shown().contains("Zum Präparat Ibuprofen Cura 400 mg wechseln?"));
		tap("Ja");
		assertEquals("Ibuprofen Cura 400 mg", drugShown());

		// a package without price group has no comparison
		Host.top().onBackPressed();
		Host.settle();
		open("Paracetamol Alpha 500 mg");
		press(R.id.c_tab_4);
		open("10 Tabletten");
		// Opening the package keeps the same drug in view and leaves the first row unchanged.
		assertEquals("Paracetamol Alpha 500 mg", drugShown());
		assertEquals("10 Tabletten | Alpha Beispielpharma GmbH | AVP | 1.65 € | PZN | 12353376", rows().get(0));
	}
}
