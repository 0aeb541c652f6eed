/*
 * Binds rows of an indexed keyword list: each keyword is fetched through the singleton
 * KeywordDbAdapter by the cursor's _id, with its name on the first line and its code on the
 * second. Both lines follow the inherited zoom level. A row is highlighted when its code equals
 * the selected code; otherwise its background shows whether the keyword has products. No click
 * listener or enabled state is set here.
 */
package hu.privavio.android.ubmgla.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.KeywordDbAdapter;
import hu.privavio.android.ubmgla.models.Keyword;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class KeywordIndexedCursorAdapter extends DbResourceCursorAdapter<KeywordDbAdapter> {
	
	public KeywordIndexedCursorAdapter(Context context, int layout, Cursor c,
			SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		
		super(context, layout, c, sectionDataArray, indexer);
		
		mDbAdapter = KeywordDbAdapter.getInstance();
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		if (convertView != null) {
			
			TextView utRaw1  = (TextView) convertView.findViewById(R.id.row1);
			if (defaultTextSize == 0) {
				defaultTextSize = utRaw1.getTextSize();
			}
			
			// The second line is looked up under row22, not row2 as in the other adapters here.
			TextView utRaw2  = (TextView) convertView.findViewById(R.id.row22);
			
			final Keyword keyword = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));
			if (keyword != null) {

				if (zoomLevel != 0) {
					utRaw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + zoomLevel/10.0)));
					utRaw2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + zoomLevel/10.0)));
				}
				
				if( utRaw1 != null ) {
					utRaw1.setText(keyword.getmName());
				}
				if( utRaw2 != null ) {
					utRaw2.setText(keyword.getmCode());
				}
								
				// Selection is matched on the keyword's code string, so keywords sharing a code
				// would all be highlighted.
				if (keyword.getmCode().equals(selectedCode)) {
					convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_selected);
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.bg));
					utRaw2.setTextColor(mContext.getResources().getColor(R.color.bg));
				} else {
					// Both non-selected branches reset the text to white, undoing the selected
					// colour a recycled row view may still carry.
					if (keyword.isHasProduct()) {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
						utRaw1.setTextColor(mContext.getResources().getColor(R.color.white));
						utRaw2.setTextColor(mContext.getResources().getColor(R.color.white));
					} else {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_no_more);
						utRaw1.setTextColor(mContext.getResources().getColor(R.color.white));
						utRaw2.setTextColor(mContext.getResources().getColor(R.color.white));
					}					
				}
			}
		}
	}	
}
