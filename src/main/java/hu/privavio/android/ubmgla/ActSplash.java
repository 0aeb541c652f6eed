/*
 * Checks that external storage and the local database folder are present, then loads local
 * database versions in the background. Database files built for an older app version are deleted.
 * Default preferences are then filled in, and the app starts ActLogin or ActInitial depending on
 * whether login data is stored. The splash closes itself when restarted and closes the shared
 * database adapters when destroyed.
 */
package hu.privavio.android.ubmgla;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import hu.privavio.android.ubmgla.db.entity.ActiveIngredientsDbAdapter;
import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;
import hu.privavio.android.ubmgla.db.entity.AtcDbAdapter;
import hu.privavio.android.ubmgla.db.entity.CompanyDbAdapter;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;
import hu.privavio.android.ubmgla.db.entity.DrugInformationDbAdapter;
import hu.privavio.android.ubmgla.db.entity.FavoritesDbAdapter;
import hu.privavio.android.ubmgla.db.entity.ICD10DbAdapter;
import hu.privavio.android.ubmgla.db.entity.InsuranceCompanyDbAdapter;
import hu.privavio.android.ubmgla.db.entity.KeywordDbAdapter;
import hu.privavio.android.ubmgla.db.entity.ManufacturerDbAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.db.entity.VersionCheckerDbAdapter;
import hu.privavio.android.ubmgla.models.LocalDbData;
import hu.privavio.android.ubmgla.utils.TrackingHelper;

import java.io.File;

/**
 * Indítóképernyő: ellenőrzi a helyi adatbázisokat, majd elindítja
 * a bejelentkezést vagy a kezdőképernyőt.
 */
public class ActSplash extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (AppDordeZo.TABLET) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ml_splash);

		RelativeLayout muProgressBar = (RelativeLayout) findViewById(R.id.progressBar);
		ProgressBar mProgressImage = (ProgressBar) muProgressBar.findViewById(R.id.progressImage);
		mProgressImage.setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));

		// Continue only if the SD card and the local databases are available
		if (AppDordeZo.isSdPresent() && AppDordeZo.getDbPath() != null && AppDordeZo.getDbPath().exists()) {
			if (AppDordeZo.checkSystemLocalDb()) {
				CheckDataBaseVersions task = new CheckDataBaseVersions();
				task.execute();
			} else {
				Toast.makeText(this, R.string.init_error_wrong_sdcard, Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(this, R.string.init_error_no_sdcard, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the splash, for example by going back from the started activity, closes it
		// instead of showing it again, since startApp does not finish it.
		finish();

	}

	private class CheckDataBaseVersions extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			// Query DB versions from internal version checker database
			VersionCheckerDbAdapter vdb = new VersionCheckerDbAdapter(AppDordeZo.getContext());

			// Database ids 1 to 5 are looked up by file name plus ".db3", and the results are
			// keyed by the name without the extension.
			for (int i = 1; i <= 5; i++) {
				LocalDbData localVersion = vdb.getDbVersion(AppDordeZo.getFilenameForId(i) + ".db3");
				AppDordeZo.mLocalDbStatus.put(AppDordeZo.getFilenameForId(i), localVersion);
			}
			vdb.close();

			// Clean files with obsolete version
			File actualFolder = AppDordeZo.getExternalDbStoragePath();
			// Each key in the status map is checked. For example, a file stamped with app version
			// 3 is deleted when APP_VERSION is 4.
			for (String dbName : AppDordeZo.mLocalDbStatus.keySet()) {
				File dbFile = new File(actualFolder + "/" + dbName + ".db3");
				if (AppDordeZo.mLocalDbStatus.get(dbName).getAppVersion() < AppDordeZo.APP_VERSION) {
					dbFile.delete();
				}

			}

			// The result is not used by onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread once the background checks are done.
			startApp();

			super.onPostExecute(result);
		}
	}

	private void startApp() {

		TrackingHelper.configureAppMeasurement(this);

		/*
		 * Once the databases and preferences are read, check login
		 * information and launch the login activity
		 */
		SharedPreferences prefs = AppDordeZo.getPrefs();
		final SharedPreferences.Editor editor = prefs.edit();
		// Automatic update defaults to on for database ids 3 to 5, but only when no value exists,
		// so the user's choices are kept.
		for (int i = 3; i <= 5; i++) {
			if (!prefs.contains(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL + i)) {
				editor.putBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL + i, true);
			}
		}
		editor.commit();

		Intent i;
		String userNameEncrypted = AppDordeZo.getPrefs().getString("hu.privavio.android.ubmgla.prefs.PREF_OLD_USER_NAME_ENCRYPTED", null);
		String passwordEncrypted = AppDordeZo.getPrefs().getString("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED", null);
		// Both the encrypted user name and the password must be stored, as the login welcome
		// dialog writes them; if either is missing, login is shown.
		if (userNameEncrypted == null || passwordEncrypted == null) {
			i = new Intent(this, ActLogin.class);
		} else {
			i = new Intent(this, ActInitial.class);

		}
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		// Closes the static database adapters when the splash is destroyed.
		ActiveIngredientsDbAdapter.close();
		AdvertisementDbAdapter.close();
		AtcDbAdapter.close();
		CompanyDbAdapter.close();
		DrugDbAdapter.close();
		DrugInformationDbAdapter.close();
		FavoritesDbAdapter.close();
		ICD10DbAdapter.close();
		InsuranceCompanyDbAdapter.close();
		KeywordDbAdapter.close();
		ManufacturerDbAdapter.close();
		UserDbAdapter.close();
		super.onDestroy();
	}

}
