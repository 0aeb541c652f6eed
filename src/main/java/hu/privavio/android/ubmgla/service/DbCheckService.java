/*
 * An IntentService that runs, on its worker thread, either a login check against the SSO URL or a
 * check of the remote database-version XML, and reports the outcome through local broadcasts. A
 * user check that ends in SUCCESS goes straight on to the database check, so only
 * DB_CHECK_FINISHED_BROADCAST is sent; any other LoginStatus goes out on
 * USER_CHECK_FINISHED_BROADCAST. The database check refills the shared mRemoteDbStatus and
 * mLocalDbStatus maps and adds ids 2 to 5 to mDbsNeedsToBeUpdated. It downloads, unzips and swaps
 * in database 1 itself, with its adapters locked. mMessage carries the server message into the
 * final broadcast, and a successful database check stores a timestamp in preferences.
 */
package hu.privavio.android.ubmgla.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import de.weldazo.dordezo.db.dao.SpecialButtonsDao;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;
import hu.privavio.android.ubmgla.db.entity.CompanyDbAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.db.entity.VersionCheckerDbAdapter;
import hu.privavio.android.ubmgla.fragments.Login.LoginStatus;
import hu.privavio.android.ubmgla.models.LocalDbData;
import hu.privavio.android.ubmgla.models.RemoteDbData;
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.utils.GlCipher;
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
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Callers start it with an Intent whose CHECK_TYPE extra picks the check; values other than USER
 * and DATABASE are ignored.
 */
public class DbCheckService extends IntentService {

	/**
	 * Names read from the database XML: KEY_ROOT and KEY_FILENAME must match exactly, while
	 * KEY_URL, KEY_DATE and KEY_VERSION are compared ignoring case.
	 */
	static final String KEY_DATE = "date";
	static final String KEY_FILENAME = "filename";
	static final String KEY_ROOT = "root";
	static final String KEY_URL = "url";
	static final String KEY_VERSION = "version";

	private static final String THREAD_NAME = AppDordeZo.TAG + ".DBCHECK_THREAD";
	/**
	 * Extra keys; RESULT holds a LoginStatus on the user broadcast and a boolean on the database
	 * broadcast.
	 */
	public static final String CHECK_TYPE = AppDordeZo.TAG + ".DbCheckService.CHECK_TYPE";
	public static final String RESULT = AppDordeZo.TAG + ".DbCheckService.RESULT";
	public static final String EXTRA_MESSAGE = AppDordeZo.TAG + ".DbCheckService.EXTRA_MESSAGE";

	public static final String USER_CHECK_FINISHED_BROADCAST = AppDordeZo.TAG + ".DbCheckService.USER_CHECK_FINISHED_BROADCAST";
	public static final String DB_CHECK_FINISHED_BROADCAST = AppDordeZo.TAG + ".DbCheckService.DB_CHECK_FINISHED_BROADCAST";

	public final class ResultType {
		public static final String UPDATE_SUCCESSFUL = "UPDATE_SUCCESSFUL";
		public static final String UPDATE_FAILED = "UPDATE_FAILED";
	}

	/**
	 * Values for the CHECK_TYPE extra; Bundle.getInt returns 0 for a missing key, so extras
	 * without CHECK_TYPE run the user check.
	 */
	public final class CheckType {
		public static final int USER = 0;
		public static final int DATABASE = 1;
	}

	public DbCheckService() {
		super(THREAD_NAME);
	}

	/**
	 * Compares only the day-of-year numbers of the last SSO date and today, so the year plays no
	 * part; for example, day 100 against day 120 gives 20 > 14 and returns true, while day 110
	 * gives 10 and returns false.
	 */
	public static boolean isSsoExpired() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(UserDbAdapter.getCurrentUser().getLastSsoDate());
		int last = cal.get(Calendar.DAY_OF_YEAR);
		int now = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		return Math.abs(now - last) > 14 ? true : false;
	}

	/**
	 * Clears the stored login preferences and closes the activity.
	 */
	public static void logout(FragmentActivity activity) {
		// commit() writes synchronously, so the keys are gone before the activity finishes.
		SharedPreferences.Editor edit = AppDordeZo.getPrefs().edit();
		edit.remove("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED");
		edit.remove("hu.privavio.android.ubmgla.prefs.compact_list_mode");
		edit.remove("hu.privavio.android.ubmgla.prfs.db.gkk.id");
		edit.remove("hu.privavio.android.ubmgla.prefs.LAST_DBCHECK");
		edit.remove("hu.privavio.android.ubmgla.prefs.USER_ID_STRING");
		edit.remove("hu.privavio.android.ubmgla.prfs.la_accepted");
		edit.commit();
		activity.finish();
	}

	/**
	 * Set only from a "message" node in databaseCheck and sent with every database broadcast; if a
	 * later check finds no such node, this instance keeps its earlier value.
	 */
	private String mMessage;

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("onHandleIntent");
		Bundle extras = intent.getExtras();
		int checkType = extras.getInt(CHECK_TYPE);
		switch (checkType) {
		case CheckType.USER:
			// The LoginStatus overload may go on to run databaseCheck itself.
			handleResult(USER_CHECK_FINISHED_BROADCAST, userCheck());
			break;
		case CheckType.DATABASE:
			handleResult(DB_CHECK_FINISHED_BROADCAST, databaseCheck());
			break;
		default:
			break;
		}
	}

	/**
	 * Returns SUCCESS without any network call when the user-changed flag is true. Otherwise it
	 * asks the SSO URL with the stored credentials, parses the decrypted reply only to check it is
	 * XML, and caches that reply and the time on the current user.
	 */
	private LoginStatus userCheck() {

		final SharedPreferences mPrefs = AppDordeZo.getPrefs();

		// Only a stored true value skips the request; false or a missing key both go on to the
		// network check.
		if (mPrefs.contains("hu.privavio.android.ubmgla.prefs.user.changed")) {
			if (mPrefs.getBoolean("hu.privavio.android.ubmgla.prefs.user.changed", false)) {
				return LoginStatus.SUCCESS;
			}
		}

		// The stored user name is decrypted locally and re-encrypted for the server, while the
		// password string is sent exactly as it was stored.
		final String userNameEncrypted = GlCipher.encryptForServer(GlCipher.decrypt(mPrefs.getString("hu.privavio.android.ubmgla.prefs.PREF_OLD_USER_NAME_ENCRYPTED", null)));
		final String passNameEncrypted = mPrefs.getString("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED", null);
		LoginStatus status;

		if (userNameEncrypted != null && passNameEncrypted != null) {

			String url = null;

			User user = UserDbAdapter.getCurrentUser();

			// When no current user is found, UserDbAdapter is closed and the lookup is tried once
			// more.
			if (user == null) {
				UserDbAdapter.close();
				user = UserDbAdapter.getCurrentUser();
			}

			// Activation codes are added to the URL in server-encrypted form only when the user
			// has them.
			if (user != null && user.getActivationCodes() != null) {
				url = AppDordeZo.getSSOUrl(userNameEncrypted, passNameEncrypted, GlCipher.encryptForServer(UserDbAdapter.getCurrentUser()
						.getActivationCodes()));
			} else {
				url = AppDordeZo.getSSOUrl(userNameEncrypted, passNameEncrypted);
			}

			final HttpGet request = new HttpGet(url);
			final HttpParams httpParameters = new BasicHttpParams();

			// 15 s to connect and 16.5 s to wait for data.
			final int timeoutConnection = 15000;
			final int timeoutSocket = 16500;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			final HttpClient httpclient = new DefaultHttpClient(httpParameters);

			String result;

			try {
				result = httpclient.execute(request, new BasicResponseHandler());
			} catch (HttpResponseException e) {
				// BasicResponseHandler throws this for status codes of 300 and above, with the
				// reason phrase as its message; "User not activated" maps to
				// ERR_USER_NOT_ACTIVATED and any other phrase to ERR_WRONG_USER. This catch must
				// come before ClientProtocolException and IOException, because it extends both.
				return e.getMessage().equals("User not activated") ? LoginStatus.ERR_USER_NOT_ACTIVATED : LoginStatus.ERR_WRONG_USER;
			} catch (ClientProtocolException e) {
				if (AppDordeZo.DEBUG) {
					e.printStackTrace();
				}
				return LoginStatus.ERR_CONNECTION;

			} catch (IOException e) {
				if (AppDordeZo.DEBUG) {
					e.printStackTrace();
				}
				return LoginStatus.ERR_CONNECTION;
			} finally {
				// Runs on every path, including the early returns above, so the client's
				// connections are always released.
				httpclient.getConnectionManager().shutdown();
			}

			if (result != null) {
				result = GlCipher.decryptFromServer(result);
			}

			// A null from decryptFromServer is reported as an empty response.
			if (result == null) {
				status = LoginStatus.ERR_SERVER_EMPTY_RESPONSE;
			} else {
				// The parsed Document is used only as a validity test; the decrypted string is
				// what gets cached.
				final Document doc = AppDordeZo.getDomElement(result);
				if (doc == null) {
					status = LoginStatus.ERR_MALLFORMED_XML_IN_RESPONSE;
				} else {

					// The user is read again after the network call, and only that copy is
					// updated.
					user = UserDbAdapter.getCurrentUser();

					if (user == null) {
						status = LoginStatus.ERR_WRONG_USER;
					} else {
						user.setmSSOCache(result);
						// Stored as a "yyyy-MM-dd HH:mm:ss" string; isSsoExpired later reads it
						// back as the last SSO date.
						user.setLastSsoDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
						UserDbAdapter.getInstance().saveUser(user);
						status = LoginStatus.SUCCESS;
					}
				}
			}
		} else {
			// Missing stored credentials fail without any request.
			status = LoginStatus.ERR_WRONG_USER;
		}

		return status;

	}

	/**
	 * Returns true when database 1 needs no update or was replaced. It returns false on any HTTP,
	 * parse or file error, and also when the XML has no root element.
	 */
	private boolean databaseCheck() {

		final SharedPreferences mPrefs = AppDordeZo.getPrefs();
		final String userNameEncrypted = GlCipher.encryptForServer(GlCipher.decrypt(mPrefs.getString(AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED, null)));
		final String passEncrypted = mPrefs.getString(AppDordeZo.PREF_OLD_PASSWORD_ENCRYPTED, null);

		final String url = AppDordeZo.getDBXmlUrl(userNameEncrypted, passEncrypted);

		final HttpGet request = new HttpGet(url);
		final HttpParams httpParameters = new BasicHttpParams();

		final int timeoutConnection = AppDordeZo.CONNECTION_TIMEOUT;
		final int timeoutSocket = 16500;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		final HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String result;

		try {
			// Every HTTP status or I/O failure collapses into false, so the broadcast doesn't say
			// which kind of failure it was.
			result = httpclient.execute(request, new BasicResponseHandler());
		} catch (HttpResponseException e) {

			if (AppDordeZo.DEBUG) {
				e.printStackTrace();
			}
			return false;
		} catch (ClientProtocolException e) {

			if (AppDordeZo.DEBUG) {
				e.printStackTrace();
			}
			return false;
		} catch (IOException e) {
			if (AppDordeZo.DEBUG) {
				e.printStackTrace();
			}
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		final Document doc = AppDordeZo.getDomElement(result);

		if (AppDordeZo.DEBUG) {
			Log.i(result);
		}

		if (doc == null) {
			if (AppDordeZo.DEBUG) {
				Log.e("No response from the DB information API");
			}
			return false;
		}

		// Both maps are emptied before parsing, so entries from an earlier check never survive a
		// new one.
		AppDordeZo.mRemoteDbStatus.clear();
		AppDordeZo.mLocalDbStatus.clear();

		try {
			// Only the first root element is read; each child with a filename attribute and child
			// nodes becomes one RemoteDbData.
			NodeList nl = doc.getElementsByTagName(KEY_ROOT);
			if (nl != null && nl.getLength() > 0) {
				NodeList remoteDbNodes = nl.item(0).getChildNodes();

				for (int i = 0; i < remoteDbNodes.getLength(); i++) {
					Node n = remoteDbNodes.item(i);
					NamedNodeMap attributes = n.getAttributes();
					// Text and whitespace nodes have null attributes and are skipped here.
					if (attributes != null) {
						if (attributes.getNamedItem(KEY_FILENAME) != null) {
							if (n.getChildNodes() != null && n.getChildNodes().getLength() > 0) {
								RemoteDbData ds = new RemoteDbData(attributes.getNamedItem(KEY_FILENAME).getNodeValue());

								NodeList databaseChildNodes = n.getChildNodes();

								for (int j = 0; j < databaseChildNodes.getLength(); j++) {
									Node dbn = databaseChildNodes.item(j);

									if (dbn.getNodeType() == Node.ELEMENT_NODE) {
										if (dbn.getNodeName().equalsIgnoreCase(KEY_URL)) {
											ds.setmURL(dbn.getTextContent());
										} else if (dbn.getNodeName().equalsIgnoreCase(KEY_DATE)) {
											// A date not in dd.MM.yyyy form throws ParseException,
											// and a non-numeric version throws
											// NumberFormatException; both reach the outer catch
											// and give false.
											SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
											ds.setmDate(format.parse(dbn.getTextContent()));
										} else if (dbn.getNodeName().equalsIgnoreCase(KEY_VERSION)) {
											ds.setRemoteVersion(Integer.parseInt(dbn.getTextContent()));
										}
									}
								}

								// Keyed by getmFilenameWithExt(); the lookups below use
								// getFilenameForId(i) + ".zip", so the two must match.
								AppDordeZo.mRemoteDbStatus.put(ds.getmFilenameWithExt(), ds);

							}
						}
					}
				}

				// Only the child at index 1 is checked; if it isn't named "message", mMessage is
				// left as it was.
				Node n = remoteDbNodes.item(1);
				if (n.getNodeName().equals("message")) {
					mMessage = n.getTextContent();
				}

				// *****************************************
				// Check versions from local dbs

				final VersionCheckerDbAdapter vdb = new VersionCheckerDbAdapter(AppDordeZo.getContext());
				LocalDbData localVersion;

				// Local versions for ids 1 to 5 are read from "<name>.db3" but stored under the
				// bare name.
				for (int i = 1; i <= 5; i++) {
					localVersion = vdb.getDbVersion(AppDordeZo.getFilenameForId(i) + ".db3");
					AppDordeZo.mLocalDbStatus.put(AppDordeZo.getFilenameForId(i), localVersion);
				}

				for (int i = 2; i <= 5; i++) {
					// For example, local version 3 and remote version 4 mark the id for update. If
					// the server sent no entry for an id, get() returns null, and the outer catch
					// turns that into false.
					if (AppDordeZo.mLocalDbStatus.get(AppDordeZo.getFilenameForId(i)).getVersion() < AppDordeZo.mRemoteDbStatus.get(AppDordeZo.getFilenameForId(i)
							+ ".zip").getmRemoteVersion()) {
						AppDordeZo.mDbsNeedsToBeUpdated.add(i);
					}
				}

				if (AppDordeZo.mDbsNeedsToBeUpdated.size() > 0) {
					for (int i = 2; i < 6; i++) {

						// For id 2, the automatic-update preference is skipped while the SPC
						// database is absent and getModSpc() is non-zero, so id 2 stays queued.
						if (i == 2) {
							if (!AppDordeZo.isSpcDatabaseExsists() && UserDbAdapter.getCurrentUser().getModSpc() != 0) {
								continue;
							}
						}


						// The preference key is PREF_DB_AUTOMATIC_UPDATE_BOOL with the id
						// appended; ids whose flag is unset or false are passed to remove(i).
						if (!mPrefs.getBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL + i, false)) {
							AppDordeZo.mDbsNeedsToBeUpdated.remove(i);
						}
					}
				}

				// Fetch 1. database parameters
				final LocalDbData localVersionAdv = vdb.getDbVersion(AppDordeZo.getFilenameForId(1) + ".db3");
				// Database 1's local version is the last read, so the version adapter is closed
				// here.
				vdb.close();
				// Only database 1 is downloaded and installed by this service, and only when its
				// local version is lower than the remote one.
				if (localVersionAdv.getVersion() < AppDordeZo.mRemoteDbStatus.get(AppDordeZo.getFilenameForId(1)
						+ ".zip").getmRemoteVersion()) {

					// Update

					File fileToDownload = null;

					/**********************************************************************************
					/** fetch file in the background
					/**********************************************************************************/
					try {
						URL downloadUrl = null;

						// The URL from the remote entry gets a username query parameter appended.
						downloadUrl = new URL(AppDordeZo.mRemoteDbStatus.get(AppDordeZo.getFilenameForId(1) + ".zip").getmURL()
								+ "&username=YOUR_SERVICE_USER_ID");

						HttpURLConnection c = null;
						InputStream in;

						c = (HttpURLConnection) downloadUrl.openConnection();
						c.setRequestMethod("GET");
						c.connect();

						byte[] buffer = new byte[1024];
						int size;
						in = c.getInputStream();

						final String downloadLoc = AppDordeZo.getExternalDbStorageTempPath().getAbsolutePath() + "/";

						// The zip goes into the temp database folder as "<name>.zip" and replaces
						// any earlier copy.
						fileToDownload = new File(downloadLoc, AppDordeZo.getFilenameForId(1) + ".zip");

						FileOutputStream fout = new FileOutputStream(fileToDownload);
						BufferedOutputStream bos = new BufferedOutputStream(fout, buffer.length);

						while ((size = in.read(buffer, 0, buffer.length)) != -1) {
							bos.write(buffer, 0, size);
						}

						bos.flush();
						bos.close();
						fout.flush();
						fout.close();

						c.disconnect();

					} catch (MalformedURLException e) {
						if (AppDordeZo.DEBUG) {
							e.printStackTrace();
						}

						return false;
					} catch (ConnectException e) {

						if (fileToDownload != null) {
							fileToDownload.delete();
						}

						if (AppDordeZo.DEBUG) {
							e.printStackTrace();
						}

						return false;
					} catch (SocketException e) {

						if (fileToDownload != null) {
							fileToDownload.delete();
						}

						if (AppDordeZo.DEBUG) {
							e.printStackTrace();
						}

						return false;
					} catch (IOException e) {

						if (fileToDownload != null) {
							fileToDownload.delete();
						}

						if (AppDordeZo.DEBUG) {
							e.printStackTrace();
						}

						return false;
					}

					/**********************************************************************************
					/** unzip file on the background
					/**********************************************************************************/

					try {
						// Rebuilds the path just written above, so the two must stay in step.
						final String zipFile = AppDordeZo.getExternalDbStorageTempPath().getAbsolutePath() + "/" + AppDordeZo.getFilenameForId(1)
								+ ".zip";
						final String unzipLocation = AppDordeZo.getExternalDbStorageTempPath().getAbsolutePath() + "/";

						ZipEntry ze = null;
						File fileToUnzip = null;
						FileInputStream fin = null;
						ZipInputStream zin = null;
						FileOutputStream fout = null;
						BufferedOutputStream bos = null;
						String unzippedFile = null;

						try {

							fileToUnzip = new File(zipFile);
							if (!fileToUnzip.exists()) {
								return false;
							}

							fin = new FileInputStream(zipFile);
							zin = new ZipInputStream(fin);

							while ((ze = zin.getNextEntry()) != null) {
								// Entries whose canonical path falls outside unzipLocation, such
								// as "../x.db3", are skipped rather than written.
								if (!isInsideFolder(unzipLocation, ze.getName())) {
									if (AppDordeZo.DEBUG) {
										Log.e("ZIP entry outside of the target folder: " + ze.getName());
									}
									continue;
								}

								if (ze.isDirectory()) {
									dirChecker(unzipLocation, ze.getName());
									continue;
								}

								byte[] buffer = new byte[1024];
								int size;

								// Names are used as given, so a file inside a subfolder relies on
								// the directory entry for that folder having come earlier.
								unzippedFile = unzipLocation + ze.getName();

								fout = new FileOutputStream(unzippedFile);
								bos = new BufferedOutputStream(fout, buffer.length);

								while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, size);
								}

								bos.flush();
								bos.close();
								fout.flush();
								fout.close();

								zin.closeEntry();
							}
							zin.close();

							// If the zip can't be deleted, that is only logged; the check still
							// goes on.
							if (!fileToUnzip.delete()) {
								if (AppDordeZo.DEBUG) {
									Log.e("ZIP could not be deleted!");
								}
							}
						} catch (ZipException e) {

							// A corrupt archive removes both the zip and the last extracted file,
							// while a plain IOException removes only the extracted file.
							if (zipFile != null) {
								new File(zipFile).delete();
							}

							if (unzippedFile != null) {
								new File(unzippedFile).delete();
							}

							if (AppDordeZo.DEBUG) {
								e.printStackTrace();
							}

							return false;
						} catch (IOException e) {

							if (unzippedFile != null) {
								new File(unzippedFile).delete();
							}

							if (AppDordeZo.DEBUG) {
								e.printStackTrace();
							}

							return false;
						} catch (Exception e) {

							Log.e(e.getMessage() + "");

							return false;
						}
					} catch (Exception e) {
						Log.e(e.getMessage());

						return false;
					}

					/**********************************************************************************
					/** copy to the right folder on the background
					/**********************************************************************************/
					boolean ok = true;

					// Both adapters stay locked while the file is swapped, then are unlocked
					// before returning.
					AdvertisementDbAdapter.lockDatabase();
					CompanyDbAdapter.lockDatabase();

					final File preparedFolder = AppDordeZo.getExternalDbStorageTempPath();
					final File actualFolder = AppDordeZo.getExternalDbStoragePath();

					final File actual = new File(actualFolder + "/" + AppDordeZo.getFilenameForId(1) + ".db3");

					File file = null;
					file = new File(preparedFolder + "/" + AppDordeZo.getFilenameForId(1) + ".db3");

					// The installed database is deleted only when an extracted "<name>.db3" exists
					// to replace it. The archive must contain that exact name, or the rename fails
					// and the result is false.
					if (file.exists()) {
						actual.delete();
					}
					if (!file.renameTo(new File(actualFolder + "/" + AppDordeZo.getFilenameForId(1) + ".db3"))) {
						ok = false;
					} else {
						// Advertisement videos are loaded only after a successful swap.
						loadAdVideos();
					}

					AdvertisementDbAdapter.unlockDatabase();
					CompanyDbAdapter.unlockDatabase();

					return ok;

				} else {

					// No updates found
					return true;
				}
			}
		} catch (Exception e) {
			// Any runtime or parse failure ends up in the final false.
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Hands the ids listed by SpecialButtonsDao to BatchOnlineContentLoader along with the app's
	 * external "adcontents" directory path. Any exception is only printed, so the database result
	 * doesn't depend on this step.
	 */
	private void loadAdVideos() {
		try {
			SpecialButtonsDao specialButtonDao = new SpecialButtonsDao();
			List<Integer> videoIds = specialButtonDao.listContents();
			BatchOnlineContentLoader batchDownloader = new BatchOnlineContentLoader(getExternalFilesDir("adcontents").getAbsolutePath());
			batchDownloader.execute(videoIds);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. With base /t, "a/b.db3" gives /t/a/b.db3,
	 * which is true, and "../c" gives /c, which is false. Adding the separator to the prefix keeps
	 * /tother from counting as inside /t.
	 */
	private boolean isInsideFolder(String folder, String name) throws IOException {
		final String base = new File(folder).getCanonicalPath();
		final String target = new File(folder, name).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * The path and name are joined without a separator, so the path must already end in one;
	 * unzipLocation ends in "/".
	 */
	private void dirChecker(String path, String dir) {
		File f = new File(path + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * SUCCESS runs databaseCheck synchronously, and only its database broadcast is sent. Every
	 * error status is broadcast as the LoginStatus under the given action.
	 */
	private void handleResult(String broadcastType, LoginStatus loginStatus) {
		Log.i("handleResult1");
		switch (loginStatus) {
		case SUCCESS:
			// If Success, do the database check too
			Log.i("databaseCheck");
			handleResult(DB_CHECK_FINISHED_BROADCAST, databaseCheck());
			break;

		case ERR_CONNECTION:
		case ERR_WRONG_USER:
		case ERR_SERVER_EMPTY_RESPONSE:
		case ERR_MALLFORMED_XML_IN_RESPONSE:
		case ERR_USER_NOT_ACTIVATED: {
			final Intent intent = new Intent(broadcastType);
			intent.putExtra(RESULT, loginStatus);

			// The local broadcast reaches only receivers registered inside this app's process.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Used for the database result: a successful check stores the current time in milliseconds as
	 * the last check date. The broadcast always carries the boolean and mMessage, which may be
	 * null.
	 */
	private void handleResult(String broadcastType, boolean result) {
		Log.i("handleResult2");
		final SharedPreferences mPrefs = AppDordeZo.getPrefs();

		if (result) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, Calendar.getInstance().getTimeInMillis());
			editor.commit();
		}

		final Intent intent = new Intent(broadcastType);
		intent.putExtra(RESULT, result);
		intent.putExtra(EXTRA_MESSAGE, mMessage);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
