/*
 * Downloads, unzips and installs database files in the background while an ActDbUpdate activity
 * shows progress. onPreExecute closes every database adapter, takes the wake lock and shows the
 * dialog. doInBackground then works in fixed phases: it picks the ids, downloads each zip to the
 * temp folder, unzips each one, replaces the .db3 files in the storage folder and reloads local
 * version data. A per-id status int in shared preferences records how far each database got, so an
 * interrupted run resumes at the right phase. onPostExecute, also reached through onCancelled,
 * turns the UpdateResult into navigation or an error dialog.
 */
package hu.privavio.android.ubmgla;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.utils.UpdateResult;
import hu.privavio.android.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class DbUpdate extends AsyncTask<ArrayList<Integer>, String, UpdateResult> {

	/**
	 * Two slots reused for every publishProgress call: slot 0 holds the phase text, slot 1 holds
	 * the percentage as a string, or an empty string when no percentage is shown.
	 */
	private String[] progressData = new String[2];

	private ActDbUpdate activity;
	/**
	 * Copied from the current user on the UI thread; when it equals 1 and the SPC database is
	 * absent, doInBackground queues id 2.
	 */
	private int mod_spc = 0;
	/**
	 * Set in doInBackground when a local database demands a newer app version; onPostExecute then
	 * skips opening the menu.
	 */
	private boolean oldApp = false;
	private SharedPreferences mPrefs;

	public DbUpdate(ActDbUpdate activity) {
		mPrefs = AppDordeZo.getPrefs();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The user is read here, before UserDbAdapter is closed a few lines below.
		mod_spc = UserDbAdapter.getCurrentUser().getModSpc();
		// Every adapter is closed before doInBackground deletes and replaces the .db3 files.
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
		// The wake lock is released in onPostExecute, which onCancelled calls as well.
		AppDordeZo.mWakeLock.acquire();
		activity.misDownloadInProgress = true;
		activity.showProgressDialog();
	};

	@Override
	protected UpdateResult doInBackground(ArrayList<Integer>... params) {
		int i;
		ArrayList<Integer> idList = new ArrayList<Integer>();
		// A set, so an id that is both missing and selected is queued once; e.g. missing {1} plus
		// params [1,3] with automatic update on for 3 gives {1,3}.
		HashSet<Integer> missingDbs = AppDordeZo.getNonExistingDbs();
		if (mod_spc == 1 && !AppDordeZo.isSpcDatabaseExsists()) {
			missingDbs.add(2);
		}
		// Only ids from params[0] whose automatic-update preference is true are added; other ids
		// in the list are ignored.
		for (i = 0; i < params[0].size(); i++) {
			if (mPrefs.getBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL
					+ params[0].get(i), false))
				missingDbs.add(params[0].get(i));
		}
		// A list gives the fixed order that the "i/n" counter and the later phases walk.
		for (Integer id : missingDbs) {
			idList.add(id);
		}
		// Per-database update state: 1 downloading, 2 downloaded, 3 unzipped, back to 0 once moved
		// into place
		for (i = 0; i < idList.size(); i++) {
			if (isCancelled())
				return UpdateResult.UPDATE_ABORTED;
			File fileTodownload = null;
			try {
				// The username is appended with "&", so the stored URL must already carry a query
				// string.
				URL url = new URL(AppDordeZo.mRemoteDbStatus.get(
						AppDordeZo.getFilenameForId(idList.get(i)) + ".zip")
						.getmURL()
						+ "&username=YOUR_SERVER_USERNAME");
				int downloadStatus = mPrefs.getInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT
						+ String.valueOf(idList.get(i)), 0);
				// Status 2 or higher means the zip is complete, so the download is skipped; 0 or 1
				// restarts the download and overwrites any partial file.
				if (downloadStatus < 2) {
					String PATH = AppDordeZo.getExternalDbStorageTempPath()
							.getAbsolutePath()
							+ "/";

					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setReadTimeout(90000);
					urlConnection.connect();
					// Used only to compute the percentage shown in the dialog.
					int fileSize = urlConnection.getContentLength();

					byte[] buffer = new byte[4096];
					fileTodownload = new File(PATH,
							AppDordeZo.getFilenameForId(idList.get(i)) + ".zip");
					InputStream inputStream = urlConnection.getInputStream();
					FileOutputStream fout = new FileOutputStream(
							fileTodownload);
					BufferedOutputStream bos = new BufferedOutputStream(fout,
							buffer.length);
					double receivedSize = 0;
					int size;

					// Status 1 is committed before any data is written, so a crash mid-download
					// leaves the id below 2 and it is fetched again.
					SharedPreferences.Editor edit = mPrefs.edit();
					edit.putInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT
							+ String.valueOf(idList.get(i)), 1);
					edit.commit();
					progressData[0] = AppDordeZo
							.getContext()
							.getResources()
							.getString(
									R.string.download_in_progress)
							+ " "
							+ (i + 1) + "/" + idList.size();
					while ((size = inputStream.read(buffer, 0, buffer.length)) != -1) {
						if (isCancelled()) {
							bos.flush();
							bos.close();
							fout.flush();
							fout.close();
							return UpdateResult.UPDATE_ABORTED;
						}
						bos.write(buffer, 0, size);
						receivedSize += size;
						// The percentage is rounded up: 4096 of 10000 bytes gives ceil(40.96) =
						// 41.
						progressData[1] = ""
								+ (int) Math
										.ceil((receivedSize / fileSize) * 100);
						publishProgress(progressData);
					}
					bos.flush();
					bos.close();
					fout.flush();
					fout.close();
					urlConnection.disconnect();
					// Status 2 is written only when no cancel arrived after the last read.
					if (!isCancelled()) {
						edit = mPrefs.edit();
						edit.putInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT
								+ String.valueOf(idList.get(i)), 2);
						edit.commit();
					} else
						return UpdateResult.UPDATE_ABORTED;
				}
			} catch (MalformedURLException e) {
				// Thrown by new URL before the file is created, so there is nothing to delete.
				if (AppDordeZo.DEBUG)
					e.printStackTrace();
				return UpdateResult.ERROR_NO_INTERNET_CONN;
			} catch (ConnectException e) {
				if (fileTodownload != null)
					fileTodownload.delete();
				if (AppDordeZo.DEBUG)
					e.printStackTrace();
				return UpdateResult.ERROR_NO_INTERNET_CONN;
			} catch (SocketException e) {
				if (fileTodownload != null)
					fileTodownload.delete();
				if (AppDordeZo.DEBUG)
					e.printStackTrace();
				return UpdateResult.ERROR_NO_INTERNET_CONN;
			} catch (SocketTimeoutException e) {
				if (fileTodownload != null)
					fileTodownload.delete();
				if (AppDordeZo.DEBUG)
					e.printStackTrace();
				return UpdateResult.ERROR_NO_INTERNET_CONN;
			} catch (IOException e) {
				if (fileTodownload != null)
					fileTodownload.delete();
				if (AppDordeZo.DEBUG)
					e.printStackTrace();
				return UpdateResult.ERROR_NO_SPACE_LEFT;
			} catch (Exception e) {
				e.printStackTrace();
				return UpdateResult.ERROR_NO_SPACE_LEFT;
			}
		}

		// The unzip phase starts only after every download has finished; ids at status 3 or
		// higher, or with no zip on disk, are skipped.
		for (i = 0; i < idList.size(); i++) {
			if (isCancelled())
				return UpdateResult.UPDATE_ABORTED;
			progressData[0] = AppDordeZo.getContext().getResources()
					.getString(R.string.unzip_in_progress);
			String filePath = null;
			String zipFile = null;
			try {
				int downloadStatus = mPrefs.getInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT
						+ String.valueOf(idList.get(i)), 0);
				// This database is already unzipped (3).
				if (downloadStatus >= 3)
					continue;
				progressData[1] = "";
				publishProgress(progressData);
				zipFile = AppDordeZo.getExternalDbStorageTempPath()
						.getAbsolutePath()
						+ "/"
						+ AppDordeZo.getFilenameForId(idList.get(i))
						+ ".zip";
				String location = AppDordeZo.getExternalDbStorageTempPath()
						.getAbsolutePath()
						+ "/";
				if (!new File(zipFile).exists())
					continue;
				FileInputStream fin = new FileInputStream(zipFile);
				ZipInputStream zin = new ZipInputStream(fin);
				ZipEntry ze = null;
				// Each entry is written under the temp folder by its own name, and directory
				// entries are created through dirChecker.
				while ((ze = zin.getNextEntry()) != null) {
					// Skip entries that would be extracted outside the target folder
					if (!new File(location, ze.getName()).getCanonicalPath().startsWith(
							new File(location).getCanonicalPath() + File.separator)) {
						continue;
					}
					if (ze.isDirectory()) {
						dirChecker(location, ze.getName());
					} else {
						byte[] buffer = new byte[1024];
						int size;
						filePath = location + ze.getName();
						FileOutputStream fout = new FileOutputStream(filePath);
						BufferedOutputStream bos = new BufferedOutputStream(
								fout, buffer.length);

						while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
							if (isCancelled()) {
								bos.flush();
								bos.close();
								fout.flush();
								fout.close();
								zin.closeEntry();
								zin.close();
								return UpdateResult.UPDATE_ABORTED;
							}
							bos.write(buffer, 0, size);

						}
						bos.flush();
						bos.close();
						fout.flush();
						fout.close();
						zin.closeEntry();
					}
				}
				zin.close();
				// Status 3 is recorded only if the zip is deleted; if the delete fails, the status
				// stays at 2 and the next run unzips it again.
				boolean isdeleted = new File(zipFile).delete();
				if (!isdeleted) {
					if (AppDordeZo.DEBUG)
						Log.e("ZIP " + String.valueOf(idList.get(i))
								+ " could not be deleted!");
				} else {
					if (!isCancelled()) {
						SharedPreferences.Editor edit = mPrefs.edit();
						edit.putInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT
								+ String.valueOf(idList.get(i)), 3);
						edit.commit();
					} else
						return UpdateResult.UPDATE_ABORTED;
				}

			} catch (ZipException zipEx) {
				// A corrupt archive deletes the zip and the last extracted file and resets the
				// status to 0, so the next run downloads it again.
				if (zipFile != null)
					new File(zipFile).delete();
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT
						+ String.valueOf(idList.get(i)), 0);
				edit.commit();
				if (filePath != null)
					new File(filePath).delete();
				if (AppDordeZo.DEBUG)
					zipEx.printStackTrace();
				return UpdateResult.ERROR_DURING_UNZIP;
			} catch (IOException ioEx) {
				if (filePath != null)
					new File(filePath).delete();
				if (AppDordeZo.DEBUG)
					ioEx.printStackTrace();
				return UpdateResult.ERROR_NO_SPACE_LEFT;
			} catch (Exception ex) {
				Log.e("Decompress", ex);
				return UpdateResult.ERROR_DURING_UNZIP;
			}
		}
		File preparedFolder = AppDordeZo.getExternalDbStorageTempPath();
		// If the count of files in the temp folder differs from idList, the list is rebuilt from
		// the .db3 files there. Files left by an earlier run are then installed too; a name whose
		// id lookup returns 0 is skipped.
		if (preparedFolder.listFiles().length != idList.size()) {
			idList.clear();
			for (File file : preparedFolder.listFiles()) {
				if (file.getName()
						.substring(
								file.getName().length() - 4,
								file.getName().length()).equals(".db3")) {
					String name = file.getName().substring(0,
							file.getName().length() - 4);
					if (AppDordeZo.getIdForFilename(name) != 0)
						idList.add(AppDordeZo.getIdForFilename(name));
				}
			}
		}
		// Old copies are deleted before any move. If a file doesn't exist, delete returns false,
		// which is ignored.
		File actualFolder = AppDordeZo.getExternalDbStoragePath();
		for (i = 0; i < idList.size(); i++) {
			File file = new File(actualFolder + "/"
					+ AppDordeZo.getFilenameForId(idList.get(i)) + ".db3");
			file.delete();
		}
		for (i = 0; i < idList.size(); i++) {
			File file = new File(preparedFolder + "/"
					+ AppDordeZo.getFilenameForId(idList.get(i)) + ".db3");
			// The first failed move returns at once. Later ids keep their current status; moved ones
			// start from the download step next time.
			boolean copyres = file.renameTo(new File(actualFolder + "/"
					+ AppDordeZo.getFilenameForId(idList.get(i)) + ".db3"));
			if (!copyres) {
				if (AppDordeZo.DEBUG)
					Log.e("error copy "
							+ file.getAbsolutePath()
							+ " "
							+ AppDordeZo.getFilenameForId(idList.get(i))
							+ ".db3");
				return UpdateResult.ERROR_DURING_COPY_NEW_DB;
			} else {
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT
						+ String.valueOf(idList.get(i)), 0);
				edit.commit();
			}
		}
		if (isCancelled())
			return UpdateResult.UPDATE_ABORTED;
		progressData[1] = "100";
		publishProgress(progressData);

		// Every id is reset to 0 again in a single commit.
		SharedPreferences.Editor edit = mPrefs.edit();
		for (i = 0; i < idList.size(); i++) {
			edit.putInt(AppDordeZo.PREF_DB_UPDATE_STATUS_INT
					+ String.valueOf(idList.get(i)), 0);
		}
		edit.commit();
		idList.clear();
		User user = UserDbAdapter.getCurrentUser();
		if (user != null) {
			// With a current user, any database still missing turns the run into UPDATE_ABORTED,
			// and refreshHouseList is skipped.
			if (!(AppDordeZo.getNonExistingDbs().size() == 0))
				return UpdateResult.UPDATE_ABORTED;
			UserDbAdapter.getInstance().refreshHouseList(user);

		}
		UserDbAdapter.close();
		VersionCheckerDbAdapter vdb = new VersionCheckerDbAdapter(
				AppDordeZo.getContext());

		// Ids 1 to 5 inclusive are re-read into mLocalDbStatus, keyed by file name without the
		// extension.
		for (i = 1; i <= 5; i++) {
			LocalDbData loc = vdb.getDbVersion(AppDordeZo
					.getFilenameForId(i) + ".db3");
			AppDordeZo.mLocalDbStatus.put(AppDordeZo.getFilenameForId(i),
					loc);

		}
		vdb.close();
		// When several databases need a newer app, the last one iterated sets the stored version,
		// which is not necessarily the largest.
		for (LocalDbData data : AppDordeZo.mLocalDbStatus.values()) {
			if (data.getAppVersion() > AppDordeZo.APP_VERSION) {
				edit = mPrefs.edit();
				edit.putInt(AppDordeZo.PREF_APP_VERSION_REQUIED,
						data.getAppVersion());
				edit.commit();
				oldApp = true;
			}
		}
		return UpdateResult.DONE_SUCCESSFUL;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Only two-value calls update the text; "41" becomes " (41 %)", and an empty value shows
		// the phase text alone.
		if (values.length == 2) {
			activity.setProgressText(values[0], values[1].equals("") ? ""
					: " (" + values[1] + " %)");
		}
	}

	@Override
	protected void onPostExecute(UpdateResult result) {
		// Released before the null check, so the lock is freed even when no activity is attached.
		AppDordeZo.mWakeLock.release();
		if (activity != null) {
			activity.dismissProgressDialog();
			activity.misDownloadInProgress = false;
			// Runs before the switch, whatever the result, whenever nothing is missing and the app
			// is new enough.
			if (AppDordeZo.getNonExistingDbs().isEmpty() && !oldApp)
				activity.openMenu();
			switch (result) {
			case DONE_SUCCESSFUL:
				activity.clear();
				// When the user-changed flag is set, a new SaveUserChanged task starts only if the
				// previous one isn't running; otherwise ActInitial is started with CLEAR_TOP and
				// this activity finishes.
				if (mPrefs.getBoolean(AppDordeZo.PREF_USER_CHANGED_BOOL, false)) {
					if (AppDordeZo.mSaveUserTask.getStatus() != Status.RUNNING) {
						AppDordeZo.mSaveUserTask = new SaveUserChanged(activity);
						AppDordeZo.mSaveUserTask.execute();
					}
					
				}else{
					Intent i = new Intent(activity, ActInitial.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(i);
					activity.finish();
				}
				break;
			case UPDATE_ABORTED:
				activity.showDialogFragment(ActDbUpdate.DIALOG_UPDATE_ABORTED);
				break;
			case ERROR_DURING_UNZIP:
				activity.showDialogFragment(ActDbUpdate.DIALOG_UNZIP_ERR);
				break;
			case ERROR_DURING_COPY_NEW_DB:
				activity.showDialogFragment(ActDbUpdate.DIALOG_COPY_NEW_DB_ERR);
				break;
			case ERROR_NO_INTERNET_CONN:
				activity.showDialogFragment(ActDbUpdate.DIALOG_NO_INTERNET_CONNECTION);
				break;
			case ERROR_NO_SPACE_LEFT:
				activity.showDialogFragment(ActDbUpdate.DIALOG_NO_SPACE_LEFT_ERR);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCancelled(UpdateResult result) {
		// A task cancelled before doInBackground ran gets no result.
		onPostExecute(result != null ? result : UpdateResult.UPDATE_ABORTED);
	}

	/**
	 * Creates location+dir with any parents unless it is already a directory; the mkdirs result is
	 * ignored.
	 */
	private void dirChecker(String location, String dir) {
		File f = new File(location + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * Lets a recreated ActDbUpdate receive the progress and result callbacks; onPostExecute skips
	 * all UI work while this is null.
	 */
	public void setActivity(ActDbUpdate activity) {
		this.activity = activity;
	}

	public ActDbUpdate getActivity() {
		return activity;
	}

}
