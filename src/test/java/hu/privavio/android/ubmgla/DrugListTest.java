/*
 * Opens the drug list from the main menu and checks its rows grouped by letter, the search that
 * narrows them, the clear button and an empty result.
 */
package hu.privavio.android.ubmgla;

import static hu.privavio.android.ubmgla.Lists.find;
import static hu.privavio.android.ubmgla.Lists.rows;
import static hu.privavio.android.ubmgla.Lists.search;
import static hu.privavio.android.ubmgla.Lists.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DrugListTest {

	@Test
	public void listsDrugsByLetterAndSearchNarrowsClearsAndFindsNothing() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		// The 19 rows count letter headers such as "A", "C" and "I" as well as the drugs.
		assertEquals(19, rows().size());
		assertEquals(Arrays.asList("A", "Amlodipin Bergmann 5 mg | Bergmann Testarznei AG", "C"), rows().subList(0, 3));
		assertEquals(Arrays.asList("I", "Ibuprofen Bergmann 400 mg | Bergmann Testarznei AG", "Ibuprofen Cura 400 mg | Cura Musterwerk KG", "M"),
				rows().subList(8, 12));

		// The lower-case "ibu" still matches, and both ibuprofen rows stay under their letter
		// header.
		search("ibu");
		assertEquals(Arrays.asList("I", "Ibuprofen Bergmann 400 mg | Bergmann Testarznei AG", "Ibuprofen Cura 400 mg | Cura Musterwerk KG"), rows());

		Lists.press(R.id.btn_clear);
		// Clearing empties the field and brings back all 19 rows.
		assertEquals("", ((TextView) find(R.id.search)).getText().toString());
		assertEquals(19, rows().size());

		search("xyz");
		// With no match the list view is gone (null) and the empty text shows instead.
		assertNull(Lists.list());
		assertTrue(shown(), shown().contains("Keine Treffer"));

		// a search ending in 9 finds only names that go on with 9
		search("ibuprofen 9");
		assertNull(Lists.list());
	}
}
