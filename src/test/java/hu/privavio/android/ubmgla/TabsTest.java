/*
 * Signs in, opens the drug list and walks its tabs through tab(), which checks each tab's row
 * count, searches down to one hit, opens it, checks the filter label and filtered drugs, then
 * clears the filter. rows() counts section letters as rows, which is why one hit gives two rows.
 * The last test leaves a filtered list for settings and comes back to check that the filter is
 * kept.
 */
package hu.privavio.android.ubmgla;

import static hu.privavio.android.ubmgla.Lists.find;
import static hu.privavio.android.ubmgla.Lists.open;
import static hu.privavio.android.ubmgla.Lists.press;
import static hu.privavio.android.ubmgla.Lists.rows;
import static hu.privavio.android.ubmgla.Lists.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The tabs of ActTabRoot: each lists, searches and opens its filtered drug list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TabsTest {

	/**
	 * Drug rows as rows() shows them, name and manufacturer joined by " | ".
	 */
	private static final String IBU_B = "Ibuprofen Bergmann 400 mg | Bergmann Testarznei AG";
	private static final String IBU_C = "Ibuprofen Cura 400 mg | Cura Musterwerk KG";
	private static final String PARA = "Paracetamol Alpha 500 mg | Alpha Beispielpharma GmbH";

	/** Opens a tab, checks its list size, searches, opens the found entry, checks the filtered list and removes the filter. */
	private static void tab(int tab, int rowCount, String search, String entry, String filter, String... drugs) {
		press(tab);
		assertEquals(rowCount, rows().size());
		search(search);
		// The two rows are the section letter and the single hit.
		assertEquals(2, rows().size());
		open(entry);
		assertEquals(filter, ((TextView) find(R.id.filter_text)).getText().toString());
		// Only the tail of the list is compared, as many rows as drugs are given, so rows before
		// it don't count.
		assertEquals(Arrays.asList(drugs), rows().subList(rows().size() - drugs.length, rows().size()));
		press(R.id.btn_del);
		assertNull(find(R.id.filter_text));
		// After clearing, the search still applies and the hit is row 1 again; splitting at " | "
		// drops the manufacturer part if the row has one.
		assertEquals(entry, rows().get(1).split(" \\| ")[0]);
	}

	@Test
	public void firstBarTabsOpenTheirFilteredDrugLists() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		tab(R.id.c_tab_2, 8, "cura", "Cura Musterwerk KG", "Hersteller: Cura Musterwerk KG",
				"Diclofenac Cura Schmerzgel | Cura Musterwerk KG", "I", IBU_C, "O", "Omeprazol Cura 20 mg | Cura Musterwerk KG");
		tab(R.id.c_tab_3, 19, "ibu", "Ibuprofen", "Wirkstoff: Ibuprofen", "I", IBU_B, IBU_C);
		// The ATC filter label names the ingredient, not the code that was searched.
		tab(R.id.c_tab_4, 15, "m01", "M01AE01", "ATC: Ibuprofen", "I", IBU_B, IBU_C);
	}

	@Test
	public void moreSwitchesToTheSecondBarWhoseTabsOpenTheirFilteredDrugLists() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		press(R.id.c_tab_more);
		assertEquals("ICD-10\nHilfsstoffe\nStichworte\nMehr\n", Host.texts(find(R.id.custom_tabs_p2)));
		// The second bar replaces the first rather than being shown beside it.
		assertNull(find(R.id.custom_tabs_p1));
		assertEquals(15, rows().size());
		tab(R.id.c_tab_5, 15, "r51", "R51", "ICD-10: Kopfschmerz", "I", IBU_B, IBU_C, "P", PARA);
		tab(R.id.c_tab_6, 17, "gel", "Gelatine", "Hilfsstoff: Gelatine", "O", "Omeprazol Cura 20 mg | Cura Musterwerk KG");
		// a search that the sort key matches, not the name
		search("lactose m");
		assertEquals(Arrays.asList("L", "Lactose-Monohydrat"), rows());
		tab(R.id.c_tab_7, 18, "fie", "Fieber", "Stichwort: Fieber", "I", IBU_B, IBU_C, "P", PARA);

		// a keyword without products opens nothing
		search("rei");
		open("Reisekrankheit");
		// Opening a keyword with no products sets no filter.
		assertNull(find(R.id.filter_text));

		press(R.id.c_tab_more2);
		assertNull(find(R.id.custom_tabs_p2));
		// Back on the first bar, the rows pair an ATC code with its ingredient.
		assertEquals("A02BC01 | Omeprazol", rows().get(1));
	}

	@Test
	public void filteredListKeepsEachDrugsManufacturerWhenShownAgain() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		press(R.id.c_tab_4);
		search("m01");
		open("M01AE01");
		assertEquals(Arrays.asList("I", IBU_B, IBU_C), rows());

		Lists.menu(R.id.button_settings);
		Host.top().onBackPressed();
		Host.settle();
		// Returning from settings restores both the filter label and the rows with their
		// manufacturers.
		assertEquals("ATC: Ibuprofen", ((TextView) find(R.id.filter_text)).getText().toString());
		assertEquals(Arrays.asList("I", IBU_B, IBU_C), rows());
	}
}
