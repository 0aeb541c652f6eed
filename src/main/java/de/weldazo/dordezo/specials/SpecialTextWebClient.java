package de.weldazo.dordezo.specials;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;
import hu.privavio.android.ubmgla.fragments.DrugInformation;

public class SpecialTextWebClient extends WebViewClient{

	private FragmentActivity mActivity;
	public SpecialTextWebClient(FragmentActivity specials) {
		super();
		mActivity = specials;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean retValue = false;
		String targetUrl = url.toLowerCase();
		if(targetUrl.startsWith("mmi://")){
			String mmiURL = targetUrl.substring("mmi://".length());
			int actionSeparatorIndex = mmiURL.indexOf("/");
			if(actionSeparatorIndex>0){
				String actiontype = mmiURL.substring(0,actionSeparatorIndex);
				String actionInfo = mmiURL.substring(actionSeparatorIndex+1);
				if(actiontype.equals("product")){
					if(DrugDbAdapter.getInstance().isProductExists(actionInfo)){
						Intent i;
						Bundle b = new Bundle();
						b.putString(AppDordeZo.KEY_FILTER_ACTIVITY, DrugInformation.class.getName());
						b.putInt(AppDordeZo.KEY_PRODUCT_ID, Integer.parseInt(actionInfo));
						
						DrugInformation fragment = new DrugInformation();
						fragment.setExtras(b);
						i = new Intent(view.getContext(),ActTabRoot.class);
						i.putExtras(b);
						mActivity.startActivityFromFragment(fragment, i,0);
					}
				}
				else if(actiontype.equals("video")){
					Intent i = new Intent(mActivity, ActSpecialVideo.class);
					i.putExtra("contentid",actionInfo);
					// FLAG_ACTIVITY_CLEAR_TOP reuses an ActSpecialVideo already in the task,
					// clearing the activities above it.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(i);
				}
				else if(actiontype.equals("text")){
					((ActSpecials)mActivity).loadContent(actionInfo);
				}
			}
			retValue = true;
		}
		else{
			retValue = super.shouldOverrideUrlLoading(view, url);
		}
			
		return retValue;
	}

}
