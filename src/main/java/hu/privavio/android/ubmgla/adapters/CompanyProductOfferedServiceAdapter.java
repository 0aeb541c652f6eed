/*
 * Shows a list of company services, each with an uppercased title, a description and an action
 * button, using a view holder cached in each row's tag. The zoom level is read from preferences
 * once in the constructor. Title and description are then scaled from baselines taken from the
 * first inflated row. The button's listener picks its action from the button's visible label: send
 * an email, open a link in a web view fragment, or open the dialer. The target of each action
 * comes from the service's `getButtoninfo`.
 */
package hu.privavio.android.ubmgla.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.fragments.WebViewFragment;
import hu.privavio.android.ubmgla.models.CompanyProductOfferedService;

import java.util.List;

/**
 * Suppresses the lint warning for `toUpperCase` called without a locale on the title.
 */
@SuppressLint("DefaultLocale")
public class CompanyProductOfferedServiceAdapter extends ArrayAdapter<CompanyProductOfferedService> {
	private int mLayoutResourceId;
	private Context mContext;
	private List<CompanyProductOfferedService> mServiceList = null;
	
	/**
	 * Read once, so a later change to the zoom preference is not seen by an existing adapter.
	 */
	protected int zoomLevel = 0;
	protected float defaultTitleTextSize = 0;
	protected float defaultDescriptionTextSize = 0;

	
	public CompanyProductOfferedServiceAdapter(Context context, int layoutResourceId, List<CompanyProductOfferedService> data) {
		super(context, layoutResourceId, data);
		mLayoutResourceId = layoutResourceId;
		mContext = context;
		mServiceList = data;
		zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
	}	
	
	@Override
	public int getCount() {
		// The count comes from the list given to the constructor.
		return mServiceList.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CompanyProductOfferedServiceHolder holder = null;
		
		// Inflation and `findViewById` happen only for new rows. Recycled rows reuse the holder
		// stored in their tag.
		if ( row == null ) {
			// `mContext` must be an `Activity` here, or the cast fails.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            
            holder = new CompanyProductOfferedServiceHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            if ( defaultTitleTextSize == 0 )
            	defaultTitleTextSize = holder.title.getTextSize();
            holder.buttontext_action = (Button) row.findViewById(R.id.button);
            holder.description = (TextView) row.findViewById(R.id.description);
            if ( defaultDescriptionTextSize == 0 )
            	defaultDescriptionTextSize = holder.description.getTextSize();
            row.setTag(holder);
        } else {
            holder = (CompanyProductOfferedServiceHolder) row.getTag();
        }
		
		CompanyProductOfferedService service = mServiceList.get(position);
		holder.title.setText(service.getTitle().toUpperCase());
		if ( zoomLevel != 0 ) {
			// For example, `zoomLevel` 1 on a 30 px title baseline gives 33 px.
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTitleTextSize * (1 + (double) zoomLevel/10)));
			holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultDescriptionTextSize * (1 + (double) zoomLevel/10)));
		}
		
		holder.buttontext_action.setText(service.getButtontext_action());
		// A fresh listener per bind ties a recycled button to the service at the current position.
		holder.buttontext_action.setOnClickListener(new ButtonClickListener(position));
		holder.description.setText(service.getDescription());
		
		return row;
	}
	
	static class CompanyProductOfferedServiceHolder {
        TextView title;
        Button buttontext_action;
        TextView description;
    }
	
	
	/**
	 * Captures the service when it is created, so it doesn't depend on what the row later
	 * displays.
	 */
	private class ButtonClickListener implements View.OnClickListener {
		
		private CompanyProductOfferedService service;
		
		public ButtonClickListener(int position) {
			service = mServiceList.get(position);
		}
		
		@Override
		public void onClick(View v) {
			
			// The action is chosen by checking the label in the order "Anfordern", "Download",
			// "Anrufen"; the first match wins, and any other label does nothing.
			if ( ((Button) v).getText().toString().contains("Anfordern") ) {
				String recipient = service.getButtoninfo();
				String[] recipients = new String[]{recipient};
				
				// A `mailto` URI with the button info as the address; the same address also goes
				// into `EXTRA_EMAIL`.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", recipient, null));
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, service.getTitle());
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, service.getDescription());
				// A chooser lets the user pick the mail app, titled with the `email_send` string.
				mContext.startActivity(Intent.createChooser(emailIntent, mContext.getResources().getString(R.string.email_send)));
				
			} else if ( ((Button) v).getText().toString().contains("Download") ) {
				String url = service.getButtoninfo();
				if ( !url.startsWith("http://") && !url.startsWith("https://") )
				     url = "http://" + url;
				
				final Bundle i = new Bundle();
				i.putString(AppDordeZo.KEY_FILTER_LINK, url);
				// The whole service travels with the link in the fragment's extras.
				i.putSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE, service);
				WebViewFragment fragment = new WebViewFragment();
				fragment.setExtras(i);
				((RootFragmentActivity) mContext).startFragment(fragment,false);
			   
			} else if ( ((Button) v).getText().toString().contains("Anrufen") ) {
				
				String phone = service.getButtoninfo();
				
				// The number is trimmed before building the `tel:` URI, and `ACTION_DIAL` only
				// opens the dialer with it filled in.
				mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+(phone.trim()))));
			}
		}
		
	}
}
