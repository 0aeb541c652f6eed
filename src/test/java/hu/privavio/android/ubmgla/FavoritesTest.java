/*
 * Marks a drug as a favourite from its detail screen, checks the marker in the list and the
 * favourites list, and relaunches the app to see it kept. It then removes the favourite through
 * the row's long-press menu and checks the database column.
 */
package hu.privavio.android.ubmgla;

import static hu.privavio.android.ubmgla.Lists.menu;
import static hu.privavio.android.ubmgla.Lists.open;
import static hu.privavio.android.ubmgla.Lists.press;
import static hu.privavio.android.ubmgla.Lists.rows;
import static hu.privavio.android.ubmgla.Lists.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FavoritesTest {

	/**
	 * A favourites row as rows() gives it: the product name and its maker joined by " | ".
	 */
	private static final String IBU = "Ibuprofen Bergmann 400 mg | Bergmann Testarznei AG";

	@Test
	public void favouriteAddedFromDrugInformationIsListedSurvivesANewStartAndIsRemovedByItsMenu() {
		Host.signIn("arzt", "praxis2024");
		Host.click(R.id.button_drug_list);
		open("Ibuprofen Bergmann 400 mg");
		press(R.id.right);
		// press(R.id.right) asks for confirmation, which is answered with "Ja".
		Lists.tap("Ja");
		Host.top().onBackPressed();
		Host.settle();
		assertEquals(Arrays.asList("Ibuprofen Bergmann 400 mg"), Lists.marked(R.id.fav_icon));
		menu(R.id.button_favorites);
		assertEquals(Arrays.asList("I", IBU), rows());

		// A new splash launch on top of the current stack; the favourite has to be read again, not
		// taken from the open list.
		Host.launch(new Intent(RuntimeEnvironment.getApplication(), ActSplash.class));
		Host.click(R.id.button_favorites);
		assertEquals(Arrays.asList("I", IBU), rows());

		Lists.hold("Ibuprofen Bergmann 400 mg");
		Lists.open("Entfernen");
		assertEquals(Arrays.asList(), rows());
		assertTrue(shown(), shown().contains("Keine Treffer"));
		// Removal clears HOUSELIST of product 1005 in DrugInformation, the same column that the
		// user switch in DbCheckTest clears.
		assertEquals(1, DbCheckTest.number("DrugInformation", "SELECT HOUSELIST IS NULL FROM PRODUCT WHERE PRODUCTID = 1005"));
	}
}
