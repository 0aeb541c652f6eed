/*
 * Robolectric tests of the settings screen: each test signs in, opens settings with Host.click,
 * changes one option on a settings tab through the Lists helpers, then checks both the value
 * stored in the app's SharedPreferences and what the change does on another screen. Lists.press
 * and Lists.menu act on the activity in front. Host.settle lets queued work run, so a stored value
 * or a redrawn row is asserted only after the click that causes it has settled.
 */
package hu.privavio.android.ubmgla;

import static hu.privavio.android.ubmgla.Lists.find;
import static hu.privavio.android.ubmgla.Lists.menu;
import static hu.privavio.android.ubmgla.Lists.open;
import static hu.privavio.android.ubmgla.Lists.press;
import static hu.privavio.android.ubmgla.Lists.rows;
import static hu.privavio.android.ubmgla.Lists.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

	/**
	 * Fetched through AppDordeZo on each call, so every assertion reads the preferences the app
	 * writes to.
	 */
	private static SharedPreferences prefs() {
		return AppDordeZo.getPrefs();
	}

	@Test
	public void compactModeAndSortimentAreStoredAndNarrowTheLists() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_settings);
		press(R.id.is_compact);
		// The key is read right after the press, so the compact switch must store its value when
		// clicked, not when the settings screen is left.
		assertTrue(prefs().getBoolean("hu.privavio.android.ubmgla.prefs.compact_list_mode", false));
		press(R.id.c_tab_4);
		// The row label carries the sortiment's product count, here 4 of the 10 in "Alle
		// Präparate"; Host.settle runs the work the checkbox click queues before the stored id is
		// read.
		Lists.row("Verschreibungspflichtige Präparate (4)").findViewById(R.id.row_check).performClick();
		Host.settle();
		// The default -1 tells "never stored" apart from any id; this row is stored as 1.
		assertEquals(1, prefs().getInt("hu.privavio.android.ubmgla.prefs.sortiment_id", -1));
		assertTrue(((CheckBox) Lists.row("Verschreibungspflichtige Präparate (4)").findViewById(R.id.row_check)).isChecked());
		// Checking one sortiment leaves the other unchecked, so the rows act as a single choice.
		assertTrue(!((CheckBox) Lists.row("Alle Präparate (10)").findViewById(R.id.row_check)).isChecked());

		menu(R.id.button_drug_list);
		// rows() returns section letters as rows of their own, so the four drugs of the sortiment
		// give eight rows, one drug under each letter.
		assertEquals(Arrays.asList("A", "Amlodipin Bergmann 5 mg | Bergmann Testarznei AG", "M", "Metformin Alpha 850 mg | Alpha Beispielpharma GmbH",
				"O", "Omeprazol Cura 20 mg | Cura Musterwerk KG", "R", "Ramipril Delta 5 mg | Delta Demopharm GmbH"), rows());
		// compact: only the active ingredients of the sortiment (directly or through their upper molecule)
		press(R.id.c_tab_3);
		assertEquals(Arrays.asList("A", "Amlodipin", "Amlodipinbesilat", "M", "Metformin", "O", "Omeprazol", "R", "Ramipril"), rows());
	}

	@Test
	public void zoomDialogSavesTheLevelAndTheTextsGrow() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_settings);
		press(R.id.c_tab_4);
		String description = "Wählen Sie das Sortiment, das die Listen zeigen.";
		// The baseline is taken on the fourth tab because the same description is measured there
		// again after zooming.
		float before = Lists.text(description).getTextSize();
		press(R.id.c_tab_1);
		press(R.id.set_zoom_btn);
		((ZoomControls) find(R.id.zoom_control)).getChildAt(1).performClick();
		press(R.id.zoom_save_btn);
		// One click on the zoom control's second child, then saving, stores level 3; the default 0
		// would fail the check if nothing were saved.
		assertEquals(3, prefs().getInt("hu.privavio.android.ubmgla.prefs.zoom_level", 0));
		press(R.id.c_tab_4);
		// A ratio of 1.3 / 1.2, about 1.083, means the text scale went from 1.2 to 1.3 with the
		// single step; the 0.01 tolerance allows for rounding of pixel sizes.
		assertEquals(1.3f / 1.2f, Lists.text(description).getTextSize() / before, 0.01f);
	}

	@Test
	public void chosenInsuranceCompanyMarksItsDrugsWithRUntilItIsNoLongerInUse() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		assertEquals(Collections.emptyList(), Lists.marked(R.id.indicator));

		menu(R.id.button_settings);
		press(R.id.c_tab_3);
		// The company search only appears once "in use" is switched on.
		assertNull(find(R.id.search_ic));
		press(R.id.gkk_in_use);
		press(R.id.search_ic);
		// The nine rows include the section letters; the next check takes rows 2 to 6, the B and E
		// sections.
		assertEquals(9, rows().size());
		// a company with two names is listed once
		assertEquals(Arrays.asList("B", "Beispiel BKK Nord", "Beispiel BKK Süd", "E", "Elbtal Ersatzkasse"), rows().subList(2, 7));
		open("Elbtal Ersatzkasse");
		assertEquals("Elbtal Ersatzkasse", ((TextView) find(R.id.actual_insurance_company)).getText().toString());
		// The chosen company's id 4 is stored under a key spelled with "prfs", which the check
		// must match exactly.
		assertEquals(4, prefs().getInt("hu.privavio.android.ubmgla.prfs.db.gkk.id", 0));
		menu(R.id.button_drug_list);
		assertEquals(Arrays.asList("Metformin Alpha 850 mg", "Ramipril Delta 5 mg"), Lists.marked(R.id.indicator));

		menu(R.id.button_settings);
		press(R.id.c_tab_3);
		press(R.id.gkk_in_use);
		// Switching off stores 0; with -1 as the default this shows the key was written, not
		// removed.
		assertEquals(0, prefs().getInt("hu.privavio.android.ubmgla.prfs.db.gkk.id", -1));
		menu(R.id.button_drug_list);
		assertEquals(Collections.emptyList(), Lists.marked(R.id.indicator));
	}

	@Test
	public void infoPagesShowProgrammeInfoAndTheBundledPages() throws Exception {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_settings);
		press(R.id.programm_info);
		// shown() is also the assertion message, so a failure prints the whole screen text.
		assertTrue(shown(), shown().contains("Version\n1.0\nBuild\n1\n"));
		Object[][] pages = { { R.id.licence_ag, "Lizenzvertrag", "LIZENZVERTRAGE.htm" }, { R.id.impressum, "Impressum", "IMPRESSUM.html" },
				{ R.id.haftung, "Haftungsausschluss", "GLO_BH2.htm" } };
		for (Object[] page : pages) {
			// Back from the previous page returns to settings; the first round leaves the
			// programme info.
			Host.top().onBackPressed();
			Host.settle();
			press((Integer) page[0]);
			assertTrue(shown(), shown().contains((String) page[1]));
			// Robolectric's WebView renders nothing, so the loaded asset URL shows which page was
			// opened.
			assertEquals("file:///android_asset/htmls/" + page[2], shadowOf(Lists.first(WebView.class)).getLastLoadedUrl());
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("htmls/" + page[2])) {
				// read() returning 0 or more means the bundled file exists and holds at least one
				// byte; -1 would mean it is empty.
				assertTrue(in.read() >= 0);
			}
		}
	}
}
