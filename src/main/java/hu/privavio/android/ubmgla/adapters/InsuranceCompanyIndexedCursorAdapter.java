/*
 * Binds rows of an indexed list of insurance groups, fetching each group through the singleton
 * InsuranceCompanyDbAdapter by the cursor's _id and showing its name in a single text line. Text
 * follows the inherited zoom level. Every row gets the same background, and there is no selection
 * highlight or click handling here.
 */
package hu.privavio.android.ubmgla.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.InsuranceCompanyDbAdapter;
import hu.privavio.android.ubmgla.models.InsuranceGroup;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class InsuranceCompanyIndexedCursorAdapter extends DbResourceCursorAdapter<InsuranceCompanyDbAdapter> {
	
	public InsuranceCompanyIndexedCursorAdapter(Context context, int layout, Cursor c,
			SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		
		super(context, layout, c, sectionDataArray, indexer);		
		mDbAdapter = InsuranceCompanyDbAdapter.getInstance();
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		if (convertView != null) {
			TextView utRaw1  = (TextView) convertView.findViewById(R.id.row1);
			
			if (defaultTextSize == 0) {
				defaultTextSize = utRaw1.getTextSize();
			}
			
			final InsuranceGroup group = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));
			if (group != null) {
				if( utRaw1 != null ) {
					// Zoom scales from the size captured on the first bound row, so 40 px at
					// zoomLevel 1 becomes 44 px.
					if (zoomLevel != 0) {
						utRaw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + zoomLevel/10.0)));
					}					
					utRaw1.setText(group.getmName());
				}
				convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);				
			}
		}
	}
}
