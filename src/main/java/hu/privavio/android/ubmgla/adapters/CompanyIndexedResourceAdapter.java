/*
 * Binds company list rows, filling each with the company name looked up through `CompanyDbAdapter`
 * by the cursor's `_id`. While that adapter reports itself locked, or the lookup returns nothing,
 * the row shows a loading text instead. A row whose company id equals `selectedId` gets the
 * selected background and colour; every other loaded row gets the default style.
 */
package hu.privavio.android.ubmgla.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.CompanyDbAdapter;
import hu.privavio.android.ubmgla.models.CompanyInfo;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class CompanyIndexedResourceAdapter extends DbResourceCursorAdapter<CompanyDbAdapter> {

	public CompanyIndexedResourceAdapter(Context context, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		super(context, R.layout.li_services, c, sectionDataArray, indexer);
		// Obtained only when unlocked; otherwise `mDbAdapter` stays unset until `bindView` fetches
		// it once the lock is released.
		if ( !CompanyDbAdapter.isLocked() )
		mDbAdapter = CompanyDbAdapter.getInstance();
		// Read once here, so each unresolved row can show it without a resource lookup.
		mLoadingText = context.getResources().getString(R.string.loading);
	
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		if ( convertView != null ) {
			TextView utRaw1 = (TextView) convertView.findViewById(R.id.text_companyname);
			// The baseline is captured before the lock check, so it is available however the first
			// row turns out.
			if ( defaultTextSize == 0 )
				defaultTextSize = utRaw1.getTextSize();
			if ( !CompanyDbAdapter.isLocked() ) {
				if ( mDbAdapter == null )
					mDbAdapter = CompanyDbAdapter.getInstance();
				CompanyInfo company = mDbAdapter.fetchCompany(cursor.getString(cursor.getColumnIndex("_id")));
				if ( company != null ) {
					if ( utRaw1 != null ) {
						if ( zoomLevel != 0 ) {
							// Each zoom step adds ten percent to the baseline size.
							utRaw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + (double) zoomLevel/10)));
						}
						utRaw1.setText(company.getmName());
					}
					if ( company.getmId() == selectedId ) {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_selected);
						utRaw1.setTextColor(mContext.getResources().getColor(R.color.bg));
					} else {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
						utRaw1.setTextColor(mContext.getResources().getColor(R.color.white));
					}
				} else {
					// A null company is treated like a locked table: the name is replaced with the
					// loading text.
					if ( utRaw1 != null )
						utRaw1.setText(mLoadingText);
				}
			} else
				if ( utRaw1 != null )
					utRaw1.setText(mLoadingText);
		}		
	}
	
}
