/*
 * Opens the database tab of the settings after lowering two installed versions and checks its rows
 * of installed and available dates. Through the texts row's checkbox it turns off automatic
 * update, then starts the update from the tab's button.
 */
package hu.privavio.android.ubmgla;

import static hu.privavio.android.ubmgla.DbCheckTest.shown;
import static hu.privavio.android.ubmgla.DbCheckTest.sql;
import static hu.privavio.android.ubmgla.DbCheckTest.version;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The database tab of the settings.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DbSettingsTest {

	@Test
	public void databaseTabListsTheDatabasesAndUpdatesTheChosenOnes() {
		Host.signIn("arzt", "praxis2024");
		// VERSIONNO and VERSIONDATE are both lowered here, while the texts below only get
		// VERSIONNO lowered, so their installed date stays as shown.
		sql("DrugInformation", "UPDATE VERSIONDRUGINFORMATION SET VERSIONNO = 0, VERSIONDATE = '01.01.2025'");
		sql("DrugTextInformation", "UPDATE VERSIONDRUGTEXTINFORMATION SET VERSIONNO = 0");
		Host.click(R.id.button_settings);
		Host.click(R.id.c_tab_2);
		assertTrue(shown("Daten werden aufbereitet …"));

		ViewGroup rows = (ViewGroup) Host.top().findViewById(R.id.db_update_list);
		assertEquals("Arzneimittelinformationen\nInstalliert: 01.01.2025\nVerfügbar: 01.06.2025\n"
				+ "Arzneimitteltexte\nInstalliert: 01.06.2025\nVerfügbar: 01.06.2025\n"
				+ "Krankenkassen\nInstalliert: 01.06.2025\nVerfügbar: 01.06.2025\n", Host.texts(rows));
		// automatic update off for the texts
		CheckBox texts = (CheckBox) rows.getChildAt(1).findViewById(R.id.row_check);
		assertTrue(texts.isChecked());
		// performClick runs outside Host, so settle follows before the pref is read; the default
		// true makes a missing key fail.
		texts.performClick();
		Host.settle();
		assertFalse(AppDordeZo.getPrefs().getBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL + 4, true));

		assertTrue(Host.click(R.id.btn_update) instanceof ActInitial);
		assertEquals(1, version("DrugInformation"));
		// With suffix 4 off, the update raises only the drug information.
		assertEquals(0, version("DrugTextInformation"));
	}
}
