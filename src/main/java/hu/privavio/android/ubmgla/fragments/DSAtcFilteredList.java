/*
 * Shows the drug list filtered by one ATC code, the tab that DSAtcList opens. It reads the filter
 * title from its extras, writes it into the heading, then hands over to DSFilteredList.
 */
package hu.privavio.android.ubmgla.fragments;

import android.os.Bundle;
import android.view.View;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;

public class DSAtcFilteredList extends DSFilteredList {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Bundle extra = getExtras();
		// The heading is set only when a filter string was passed, and only if both the heading
		// view and the title exist.
		if (extra.containsKey(AppDordeZo.KEY_FILTER_STRING)) {
			mFilterTitle = extra.getString(AppDordeZo.KEY_FILTER_TITLE);

			if (null != mutFilterTitle && null != mFilterTitle) {
				mutFilterTitle.setText(getResources().getString(R.string.filter_text_atc, mFilterTitle));
			}
		}

		// The base class is called after the heading text is set.
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected DrugDbAdapter.Tab getTab() {
		// Tells the base class which DrugDbAdapter tab to show.
		return DrugDbAdapter.Tab.ATC;
	}

	@Override
	public String getTitle() {
	    return getResources().getString(R.string.tab_atc);
	}

}
