/*
 * Filtered list for one manufacturer: it sets the filter caption from the title in its extras and
 * selects the MANUFACTURER_LIST tab for DSFilteredList.
 */
package hu.privavio.android.ubmgla.fragments;

import android.os.Bundle;
import android.view.View;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;

public class DSManufacturerFilteredList extends DSFilteredList {
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		Bundle extras = getExtras();
		// The caption is set before super.onViewCreated, and only when a filter string was passed
		// and both the caption view and the title are non-null.
		if (extras.containsKey(AppDordeZo.KEY_FILTER_STRING)){
			mFilterTitle = extras.getString(AppDordeZo.KEY_FILTER_TITLE);
			if (mutFilterTitle!=null && mFilterTitle!=null)
				mutFilterTitle.setText(getResources().getString(R.string.filter_text_manufacturer, mFilterTitle));
		}
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	protected DrugDbAdapter.Tab getTab() {
		return DrugDbAdapter.Tab.MANUFACTURER_LIST;
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.company);
	}
}
