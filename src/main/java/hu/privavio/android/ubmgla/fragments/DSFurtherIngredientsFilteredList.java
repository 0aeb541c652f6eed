/*
 * Product list filtered by one further ingredient; it shows the ingredient's name from
 * KEY_FILTER_TITLE in the filter bar and queries the further-ingredients data set.
 */
package hu.privavio.android.ubmgla.fragments;

import android.os.Bundle;
import android.view.View;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;

public class DSFurtherIngredientsFilteredList extends DSFilteredList {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Bundle extras = this.getExtras();
		if (extras.containsKey(AppDordeZo.KEY_FILTER_STRING)) {
			// The title appears only when the fragment was opened with a filter string and a
			// non-null title, and it is set before super.onViewCreated runs.
			mFilterTitle = extras.getString(AppDordeZo.KEY_FILTER_TITLE);
			if(mutFilterTitle != null && mFilterTitle != null)
				mutFilterTitle.setText(this.getResources().getString(R.string.filter_text_further_ingr, mFilterTitle));
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected DrugDbAdapter.Tab getTab() {
		// Every fetch by the base class uses this data set, with the filter string holding the
		// ingredient id that DSFurtherIngredientsList passes.
		return DrugDbAdapter.Tab.FURTHER_INGREDIENTS;
	}

	@Override
	public String getTitle() {
		return this.getResources().getString(R.string.tab_further_ingredient);
	}

}
