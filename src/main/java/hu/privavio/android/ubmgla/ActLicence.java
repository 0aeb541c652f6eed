/*
 * Licence screen with two panes, a LicenceQuestion fragment in the first container and
 * LicenceDetails in the second. Tablets are locked to landscape and show both panes. Phones are
 * locked to portrait and show one pane at a time, and setActivity and the back key switch between
 * them. The activity closes on restart when no user id is stored.
 */
package hu.privavio.android.ubmgla;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import hu.privavio.android.ubmgla.fragments.LicenceDetails;
import hu.privavio.android.ubmgla.fragments.LicenceQuestion;

public class ActLicence extends FragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The orientation is requested before super.onCreate and before the layout is set.
		if(AppDordeZo.TABLET)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ml_fragments);
		
		if(!AppDordeZo.TABLET) findViewById(R.id.fragment2).setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();

		LicenceQuestion licencequestion = new LicenceQuestion();

		// The intent must carry extras, and they reach the question fragment only when the filter
		// key is present.
		if (extras.containsKey("hu.privavio.android.filter.STRING")) {
			licencequestion.setExtras(extras);
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment1, licencequestion);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		Fragment licenceDetails = new LicenceDetails();

		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment2, licenceDetails);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		// Both panes and the separator take their widths from the application class.
		findViewById(R.id.fragment1).getLayoutParams().width = AppDordeZo.getFragmentWidth();
		findViewById(R.id.fragment2).getLayoutParams().width = AppDordeZo.getFragmentWidth();
		findViewById(R.id.separator1).getLayoutParams().width = AppDordeZo.getFragmentSeparatorWidth();
	}
	
	@Override
	protected void onRestart() {
		if(!AppDordeZo.getPrefs().contains("hu.privavio.android.ubmgla.prefs.USER_ID_STRING")){
			finish();
			super.onRestart();
		}else{
			super.onRestart();
		}
	}
	
	/**
	 * On a phone, pos 0 shows the question pane and any other value shows the details pane. On a
	 * tablet the details pane is shown and the first pane is left as it is.
	 */
	public void setActivity(int pos) {
		if (AppDordeZo.TABLET) {
			findViewById(R.id.fragment2).setVisibility(View.VISIBLE);
		} else {
			if (pos == 0) {
				findViewById(R.id.fragment1).setVisibility(View.VISIBLE);
				findViewById(R.id.fragment2).setVisibility(View.GONE);
			} else {
				findViewById(R.id.fragment1).setVisibility(View.GONE);
				findViewById(R.id.fragment2).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// On a tablet with the details pane visible, back is consumed and the panes stay as they
		// are.
		if (AppDordeZo.TABLET && findViewById(R.id.fragment2).getVisibility() == View.VISIBLE) {
			findViewById(R.id.fragment2).setVisibility(View.VISIBLE);
		} else if (findViewById(R.id.fragment2).getVisibility() == View.VISIBLE) {
			findViewById(R.id.fragment1).setVisibility(View.VISIBLE);
			findViewById(R.id.fragment2).setVisibility(View.GONE);
		} else {
			// Otherwise the default back handling runs and the activity is finished.
			super.onBackPressed();
			finish();
		}
	}
}
