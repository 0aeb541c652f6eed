/*
 * Base list adapter that interleaves one-line section header rows with the rows of a database
 * cursor and supports fast-scroll jumps between sections. The total row count is the cursor rows
 * plus the number of sections. SectionDataAdapter decides which list positions are headers and
 * which section a position falls in. getItem, getItemId and getView reach the cursor row by
 * subtracting the section index plus one from the list position. Header rows are built here from
 * an inflated TextView, while item rows go through CursorAdapter.getView into the subclass's
 * bindView. Subclasses assign mDbAdapter after a constructor returns and read the shared zoom,
 * selection and text-size fields while binding.
 */
package hu.privavio.android.ubmgla.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.DbAdapter;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

import java.util.TreeMap;

public abstract class DbResourceCursorAdapter<T extends DbAdapter> extends ResourceCursorAdapter implements SectionIndexer {

	public T mDbAdapter;
	protected boolean isFullList = false;
	/**
	 * Read from preferences when the adapter is built; subclasses' bindView adds 10% text size per
	 * step.
	 */
	protected int zoomLevel = 0;
	/**
	 * Stays 0 until the first bound row's text size is captured, then serves as the unscaled base
	 * size.
	 */
	protected float defaultTextSize = 0;
	/**
	 * Id of the highlighted row; 0 means none, and setSelectedId ignores 0, so that setter cannot
	 * clear it.
	 */
	protected int selectedId = 0;
	protected String selectedCode = "";
	/**
	 * Cursor rows plus section headers, computed once in a constructor; only the constructors
	 * assign it, so swapping the cursor later does not change the reported count.
	 */
	protected int dataCount;
	protected Context mContext;
	protected String mLoadingText;
	
	public SectionDataAdapter sectionDataAdapter;
	public AlphabetIndexer indexer;
	/**
	 * Header strings in section order, handed to the fast-scroll indexer and used by getView for
	 * header text.
	 */
	protected String[] mSections;

	protected static final int TYPE_COUNT = 2;
	protected static final int TYPE_NORMAL = 0;
	protected static final int TYPE_HEADER = 1;
	
	/**
	 * Advertisements keyed by product id as a string; closeAdapter recycles their bitmaps.
	 */
	protected TreeMap<String, Advertisement> mAdList;

	/**
     * Constructor
     * @param context - The context where the CursorAdapter will be running from
     * @param layout - resource identifier of a layout file that defines the views for this list item.
     * @param c - The cursor from which to get the data.
     */
    public DbResourceCursorAdapter(Context context, int layout, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
        super(context, layout, c, false);
        
        sectionDataAdapter = sectionDataArray; 
        this.indexer = indexer;
        dataCount = super.getCount() + (sectionDataAdapter == null ? 0 : sectionDataAdapter.getSectionsCount());
        mContext = context;
        mLoadingText = context.getResources().getString(R.string.loading);
        zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
        
        // Copies each section header, in order, into the array returned by getSections.
        mSections = new String[sectionDataAdapter.getData().size()];
        int index = 0;
		for (SectionData thisSection : sectionDataAdapter.getData()) {
			mSections[index] = thisSection.getmSectionHeader();
			index++;
		}

    }
    
    /**
     * Constructor
     * @param context - The context where the CursorAdapter will be running from
     * @param layout - resource identifier of a layout file that defines the views for this list item.
     * @param c - The cursor from which to get the data.
     * @param isFullList - Determines if the rows are fetched by their position in the full list.
     */
    public DbResourceCursorAdapter(Context context, int layout, Cursor c, SectionDataAdapter sectionDataArray, boolean isFullList, AlphabetIndexer indexer) {
        super(context, layout, c, false);
        
        this.isFullList = isFullList;
        sectionDataAdapter = sectionDataArray; 
        this.indexer = indexer;
        dataCount = c.getCount() + (sectionDataAdapter == null ? 0 : sectionDataAdapter.getSectionsCount());
        mContext = context;
        mLoadingText = context.getResources().getString(R.string.loading);
        zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
        
        mSections = new String[sectionDataAdapter.getData().size()];
        int index = 0;
		for (SectionData thisSection : sectionDataAdapter.getData()) {
			mSections[index] = thisSection.getmSectionHeader();
			index++;
		}
		
    }
    
    public void closeAdapter(boolean closeCursor) {
    	
    	// The cursor is closed only when asked, but ad bitmaps are recycled in every case, so they
    	// cannot be drawn after this call.
    	if (closeCursor && getCursor() != null){
    		getCursor().close();
    	}
    	
    	if (mAdList != null) {
    		for (Advertisement thisItem : mAdList.values()) {
    			if (thisItem.getImage() != null) {
    				thisItem.getImage().recycle();
    			}
    		}
    	}
    }
    
    @Override
    public int getCount() {
    	// A filtered list with an empty cursor reports no rows, so headers without items are not
    	// shown; a full list backed by FastCursor always reports dataCount.
    	if (!isFullList && super.getCount() == 0) {
    		return 0;
    	} else {
    		return dataCount; 
    	}
    	
    }
	
	@Override
	public Object getItem(int position) {
		// Header rows have no cursor row and yield null; other rows return the cursor moved to the
		// mapped position. Example: with a header at 0, items at 1-3 and the second header at 4,
		// position 5 is in section 1 and maps to cursor row 5 - 1 - 1 = 3.
		if ( getItemViewType(position) == TYPE_NORMAL)
			return super.getItem(position - getSectionForPosition(position) - 1);
		else
			return null;
	}

	@Override
	public int getPositionForSection(int section) {
		return sectionDataAdapter == null ? 0 : sectionDataAdapter.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionDataAdapter == null ? 0 : sectionDataAdapter.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}
	

	@Override
	public int getItemViewType(int position) {
		// Without a SectionDataAdapter, every position is treated as a header.
		return (sectionDataAdapter != null && !sectionDataAdapter.isHeader(position)) ? TYPE_NORMAL : TYPE_HEADER;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
			// Headers can't be clicked or selected.
			return (getItemViewType(position) != TYPE_HEADER);
	
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position - getSectionForPosition(position) - 1);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView recycle header views only into header rows and item
		// views only into item rows.
		return TYPE_COUNT;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return super.newView(context, cursor, parent);
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// Build the view
		View view;

		if (getItemViewType(position) == TYPE_HEADER) {
			GroupViewHolder holder;
			if (convertView == null) {
				// The layout's root view is cast to TextView, so gi_default must be a bare
				// TextView; the holder is cached in the tag for reuse.
				convertView = LayoutInflater.from(mContext)
						.inflate(R.layout.gi_default, parent, false);
				holder = new GroupViewHolder();
				holder.sectionHeaderText = (TextView) convertView;
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			holder.sectionHeaderText.setText((String) getSections()[getSectionForPosition(position)]);
			view = convertView;
		} else {
			// Passing the mapped position makes CursorAdapter move the cursor there and call
			// newView or bindView.
			view = super.getView(position - getSectionForPosition(position) - 1, convertView, parent);
		}

		return view;
	}
	
	public int getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(int selectedId) {
		// Selection is recorded only on tablets, and zero is ignored, so on phones this setter
		// never changes the highlight.
		if (AppDordeZo.TABLET && 
				selectedId != 0) {
			this.selectedId = selectedId;
		}		
	}
	
	public String getSelectedCode() {
		return selectedCode;
	}

	public void setSelectedCode(String selectedCode) {
		// Same tablet-only rule; a null or empty code leaves the current code unchanged.
		if (AppDordeZo.TABLET &&
				selectedCode != null &&
				!selectedCode.equals("")) {
			this.selectedCode = selectedCode;
		}
	}
	
	class GroupViewHolder {
		TextView sectionHeaderText;
	}

}
