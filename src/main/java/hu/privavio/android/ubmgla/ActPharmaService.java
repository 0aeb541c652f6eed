/*
 * Opens pharma service screens in the fragment frames it inherits from RootFragmentActivity. The
 * first pages are chosen from the current user's sponsor id and the intent extras. When the stack
 * is already filled, it only recomputes which layout children are visible for the current page.
 */
package hu.privavio.android.ubmgla;

import android.os.Bundle;
import android.view.View;

import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.fragments.PharmaService;
import hu.privavio.android.ubmgla.fragments.PharmaServiceDetail;
import hu.privavio.android.ubmgla.fragments.PharmaServiceOffertypeDetail;

public class ActPharmaService extends RootFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ml_fragments);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Sponsored users (sponsor id not 0) start straight in the detail fragment. Other users
		// get the list, and when the extras carry KEY_PRODUCT_ID, detail and offer-type detail are
		// also placed at positions 2 and 3.
		if (mFragmentStack.size() == 0) {
			
			if (UserDbAdapter.getCurrentUser().getSponsorId() != 0) {
				PharmaServiceDetail firstFragment = new PharmaServiceDetail();
				firstFragment.setExtras(getIntent().getExtras());
				startFragment(firstFragment, 1);				
			} else {
				PharmaService firstFragment = new PharmaService();
				startFragment(firstFragment, 1);
				if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(AppDordeZo.KEY_PRODUCT_ID)) {
					PharmaServiceDetail secondFragment = new PharmaServiceDetail();
					secondFragment.setExtras(getIntent().getExtras());
					startFragment(secondFragment, 2);
					PharmaServiceOffertypeDetail thirdFragment = new PharmaServiceOffertypeDetail();
					thirdFragment.setExtras(getIntent().getExtras());
					startFragment(thirdFragment, 3);
				}
			}
		} else if (mFragmentStack.size() > 1) {
			// Children alternate frame and separator. On a tablet, page p shows indices 2p-2
			// through 2p, so page 2 shows 2, 3 and 4, which is two frames around a separator. A
			// phone shows only index 2(p-1), so page 2 shows index 2.
			if (AppDordeZo.TABLET) {
				for (int i = 0; i < fragmentLayout.getChildCount(); i++) {
					if (i == (mCurrentPage * 2) || i == (mCurrentPage * 2) - 1 || i == (mCurrentPage * 2) - 2) {
						fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE);
					} else {
						fragmentLayout.getChildAt(i).setVisibility(View.GONE);
					}
				}

			} else {
				for (int i = 0; i < fragmentLayout.getChildCount(); i++) {
					if (i == (mCurrentPage - 1) * 2) {
						fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE);
					} else {
						fragmentLayout.getChildAt(i).setVisibility(View.GONE);
					}
				}
			}
		}
		
	}

}
