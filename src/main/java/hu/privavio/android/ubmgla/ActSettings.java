/*
 * Shows the settings in a SettingsFragment at position 1 and reacts to its toggles. The
 * compact-list switch updates a preference and the user adapter. Turning off the insurance-company
 * switch hides its views and resets the company id, both in the saved user and in the preferences.
 * Logout removes the stored login and database preferences and reopens ActLogin.
 */
package hu.privavio.android.ubmgla;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.fragments.SettingsFragment;
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.utils.GLDialog;

/**
 * Beállítások megjelenítése.
 */
public class ActSettings extends RootFragmentActivity {

	public static final int DIALOG_PLEASE_WAIT = 103;
	public static final int DIALOG_NO_INTERNET_CONNECTION = 104;
	public static final int DIALOG_LOGOUT = 57865;

	protected Dialog muZoomDialog;
	protected float defaultTextSize = 0f;
	
	private SharedPreferences mPrefs;
	private User mUser;
	private SettingsFragment settingsFragment;
	private RelativeLayout muProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ml_fragments);
		super.onCreate(savedInstanceState);

		mPrefs = AppDordeZo.getPrefs();

		// Progress bar shown with the app's own spinner drawable.
		muProgressBar = (RelativeLayout) findViewById(R.id.progressBar);
		ProgressBar mProgressImage = (ProgressBar) muProgressBar.findViewById(R.id.progressImage);
		mProgressImage.setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A fresh stack gets a new SettingsFragment. A restored stack reuses index 0, which must
		// be a SettingsFragment for the cast to succeed.
		if (mFragmentStack.size() == 0) {

			// Display the fragment as the main content.

			settingsFragment = new SettingsFragment();
			startFragment(settingsFragment, 1);

		} else {

			settingsFragment = (SettingsFragment) mFragmentStack.get(0);
			refreshTabs();

		}
		
	}

	/**
	 * The second frame is shown only when a second fragment exists; the first fragment's list is
	 * always refreshed when present.
	 */
	protected void refreshTabs() {
		if (mFragmentStack.size() > 1) {
			findViewById(R.id.fragment2).setVisibility(View.VISIBLE);

		}
		if (mFragmentStack.size() > 0) {

			mFragmentStack.get(0).refreshList();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The single-argument callback forwards with null args, so both callback forms share one
		// switch.
		return onCreateDialog(id, null);
	}

	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		switch (id) {

		case DIALOG_PLEASE_WAIT: {
			dialog = new GLDialog.Builder(this).setTitle(R.string.download_in_progress).setMessage(R.string.please_wait)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							ActSettings.this.dismissDialog(DIALOG_PLEASE_WAIT);

						}
					}).create(true);
			break;
		}
		case DIALOG_NO_INTERNET_CONNECTION: {
			// The OK label sits on the negative button here.
			dialog = new GLDialog.Builder(this).setTitle(R.string.network_na_title).setMessage(R.string.network_na_text)
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActSettings.this.dismissDialog(DIALOG_NO_INTERNET_CONNECTION);
						}
					}).create(true);
			break;
		}

		case DIALOG_LOGOUT:
			dialog = new GLDialog.Builder(this).setTitle(R.string.logout).setMessage(R.string.logout_question)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActSettings.this.dismissDialog(DIALOG_LOGOUT);


							// Removing the stored password is enough to make ActSplash send the
							// next start to ActLogin, because it needs both the user name and the
							// password. The encrypted user name is kept. Clearing the licence flag
							// makes the next welcome dialog route to ActLicence.
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.remove("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED");
							editor.remove("hu.privavio.android.ubmgla.prefs.compact_list_mode");
							editor.remove("hu.privavio.android.ubmgla.prfs.db.gkk.id");
							editor.remove("hu.privavio.android.ubmgla.prefs.LAST_DBCHECK");
							editor.remove("hu.privavio.android.ubmgla.prefs.USER_ID_STRING");
							editor.remove("hu.privavio.android.ubmgla.prfs.la_accepted");
						
							editor.commit();

							Intent i = new Intent(ActSettings.this, ActLogin.class);
							startActivity(i);
							finish();

						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActSettings.this.dismissDialog(DIALOG_LOGOUT);
						}
					}).create(true);
			break;

		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	}

	/**
	 * @see CompoundButton.OnCheckedChangeListener.onCheckedChanged
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.is_compact:
			// The preference and the adapter's compact mode both take the switch state.
			SharedPreferences.Editor editor = mPrefs.edit();
			UserDbAdapter uadapter = UserDbAdapter.getInstance();
			if (isChecked) {
				editor.putBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, true);
				uadapter.setCompactMode(true);
			} else {
				editor.putBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, false);
				uadapter.setCompactMode(false);
			}
			editor.commit();
			break;

		case R.id.gkk_in_use:
			// Checked shows the three insurance-company views. Unchecked hides them, sets the
			// user's insurance id to 0, saves the user off the UI thread and stores PREF_GKK_ID as
			// 0.
			if (isChecked) {
				findViewById(R.id.selected_insurance_company).setVisibility(View.VISIBLE);
				findViewById(R.id.actual_insurance_company).setVisibility(View.VISIBLE);
				findViewById(R.id.search_ic).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.selected_insurance_company).setVisibility(View.GONE);
				findViewById(R.id.actual_insurance_company).setVisibility(View.GONE);
				findViewById(R.id.search_ic).setVisibility(View.GONE);
				mUser = UserDbAdapter.getCurrentUser();
				mUser.setmInsuranceId(0L);
				SaveUser save = new SaveUser();
				save.execute(mUser);
				// editor is declared in the compact case, and switch cases share one scope, so it
				// must be assigned here before use.
				editor = mPrefs.edit();
				editor.putInt(AppDordeZo.PREF_GKK_ID, 0);
				editor.commit();
				// The name view may be null, so it is cleared only when present.
				if (settingsFragment.getMvtGkkName() != null)
					settingsFragment.getMvtGkkName().setText("");
			}

			break;
		}
	}

	/**
	 * Forwards the selection to the settings fragment.
	 */
	public void setInsuranceCompany(int selectedId) {
		settingsFragment.setInsuranceCompany(selectedId);
	}

	/**
	 * Saves exactly one user on a background thread and returns false for any other argument
	 * count. It has no onPostExecute, so the result is not used.
	 */
	private class SaveUser extends AsyncTask<User, Void, Boolean> {

		@Override
		protected Boolean doInBackground(User... params) {
			if (params.length == 1) {
				UserDbAdapter.getInstance().saveUser(params[0]);
				return true;
			} else {
				return false;
			}
		}
	}

	

}
