/*
 * Binds RssItem objects to list rows through a view holder. Images are loaded with FetchImage, and
 * bitmaps are kept in a map looked up by the md5 of the image URI. The title, description and date
 * text sizes are scaled by the zoom level from preferences. closeAdapter recycles every held
 * bitmap and empties the list, so the adapter should draw nothing afterwards.
 */
package hu.privavio.android.ubmgla.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.utils.FetchImage;

import java.util.List;
import java.util.TreeMap;

public class RssAdapter extends ArrayAdapter<RssItem> {
	private Context mContext;
	private int mLayoutResourceId;
	/**
	 * Handed to each FetchImage task. getView looks bitmaps up by the md5 of the image URI, so a
	 * bitmap shows directly only if it is stored under that key.
	 */
	private final TreeMap<String, Bitmap> mBitmaps;
	private List<RssItem> mRssList = null;
	
	/**
	 * Read from preferences at construction; News also sets it on resume when the stored level has
	 * changed.
	 */
	public int zoomLevel = 0;

	protected float defaultTitleTextSize = 0;  // 0 means uninitialized
	protected float defaultDescriptionTextSize = 0;
	protected float defaultPubDateTextSize = 0;

	public RssAdapter(final Context context, final int layoutResourceId, final List<RssItem> data) {
		super(context, layoutResourceId, data);
		mLayoutResourceId = layoutResourceId;
		mContext = context;
		mRssList = data;
		mBitmaps = new TreeMap<String, Bitmap>();
		zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
	}

	@Override
	public int getCount() {
		return mRssList.size();
	}

	public void closeAdapter() {
		for (Bitmap bm : mBitmaps.values()) {
			bm.recycle();
		}

		// clear empties the list given to super, which is the same object as mRssList, so getCount
		// drops to zero.
		clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ArticleHolder holder = null;

        if (row == null) {
            // The context must be an Activity for this cast.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            
            holder = new ArticleHolder();
            holder.imgIcon = (ImageView)row.findViewById(R.id.image);
            holder.txtTitle = (TextView)row.findViewById(R.id.title);
            holder.description = (TextView)row.findViewById(R.id.description);
            holder.pubdate = (TextView)row.findViewById(R.id.pubdate);

			// Base sizes are captured once, from the first inflated row, so scaling always starts
			// from the layout sizes and never compounds on rows already scaled.
			if (defaultTitleTextSize == 0) {
				defaultTitleTextSize = holder.txtTitle.getTextSize();
				defaultDescriptionTextSize = holder.description.getTextSize();
				defaultPubDateTextSize = holder.pubdate.getTextSize();
			}
            
            row.setTag(holder);
        } else {
            holder = (ArticleHolder)row.getTag();
        }

		RssItem article = mRssList.get(position);
		// The title must be non-null here; it is shown in upper case.
		holder.txtTitle.setText(article.getTitle().toUpperCase());

		if (article.getImage() != null && !article.getImage().equals("")) {
			holder.imgIcon.setContentDescription(article.getImage());
			if (mBitmaps.containsKey(AppDordeZo.md5(article.getImage()))) {
				holder.imgIcon.setImageBitmap(mBitmaps.get(AppDordeZo.md5(article.getImage())));
			} else {
				FetchImage task = new FetchImage(holder.imgIcon, article.getImage(), mBitmaps);
				task.execute();
			}
			holder.imgIcon.setVisibility(View.VISIBLE);
		} else {
			holder.imgIcon.setContentDescription("");
			// Rows without an image hide the icon completely, so the text takes its space.
			holder.imgIcon.setVisibility(View.GONE);
		}
		holder.description.setText(article.getDescription());
		
		if (article.getPubDate() != null) {
			holder.pubdate.setText(article.getPubDate().toUpperCase());	
		} else {
			holder.pubdate.setText("");
		}

		if (zoomLevel != 0){
			// The factor is 1 + zoomLevel/10: level 3 turns a 20 px title into 26 px, and level 0
			// skips rescaling.
			holder.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTitleTextSize * (1 + ((double) zoomLevel / 10))));
			holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultDescriptionTextSize * (1 + ((double) zoomLevel / 10))));
			holder.pubdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultPubDateTextSize * (1 + ((double) zoomLevel / 10))));
		}

		return row;
	}

	static class ArticleHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView description;
		TextView pubdate;
	}
}
