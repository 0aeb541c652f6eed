/*
 * Refreshes the current user's house list off the main thread while the given activity shows a
 * progress dialog and a wake lock keeps the device awake. The activity must be a
 * RootFragmentActivity, because the finishing step casts it to refresh its tabs.
 */
package hu.privavio.android.ubmgla;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.models.User;

public class SaveUserChanged extends AsyncTask<Void, Integer, Boolean>{

	private SharedPreferences mPrefs = AppDordeZo.getPrefs();

	private ActDbUpdate activity;
	public SaveUserChanged(ActDbUpdate act){
		activity = act;
	}

	@Override
	protected void onPreExecute() {
		// Acquired here and released in onPostExecute, so the lock is held for the whole refresh.
		AppDordeZo.mWakeLock.acquire();
		activity.setProgressText(activity.getResources().getString(R.string.caching_in_progress),"");
		activity.showProgressDialog();

		super.onPreExecute();
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is shown as a percentage, so 40 becomes "(40 %)".
		activity.setProgressText(activity.getResources().getString(R.string.caching_in_progress),"(" + values[0] + " %)");
		super.onProgressUpdate(values);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		SharedPreferences.Editor editor = mPrefs.edit();
		User user = UserDbAdapter.getCurrentUser();	
		// The refresh runs only with a current user and no missing databases, and only then is the
		// user-changed flag cleared, so otherwise the change stays marked as pending.
		if(user != null && AppDordeZo.getNonExistingDbs().size() == 0){

			UserDbAdapter.getInstance().refreshHouseList(user);
			editor.putBoolean(AppDordeZo.PREF_USER_CHANGED_BOOL, false);
			editor.commit();

		}
		// Returns true whether or not the refresh ran.
		return true;
	}


	@Override
	protected void onPostExecute(final Boolean success) {
		AppDordeZo.mWakeLock.release();
		activity.dismissProgressDialog();
		((RootFragmentActivity)activity).refreshTabs();
		super.onPostExecute(success);

	}
}
