/*
 * Sets up shared app-wide state when the application starts, and offers static helpers for
 * database files, request URLs, XML parsing and layout widths. onCreate detects extra-large
 * screens and resets the stored zoom level. It then creates the shared status collections, the two
 * background task objects and a wake lock, and restores the bundled system database from assets
 * when the file is absent. The static maps, set, tasks and wake lock stay null until onCreate has
 * run, so other code may only use them after the application is created. Database files are
 * identified by ids 1 to 6, and getFilenameForId and getIdForFilename convert between an id and
 * its file base name.
 */
package hu.privavio.android.ubmgla;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import hu.privavio.android.AppRoot;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.models.LocalDbData;
import hu.privavio.android.ubmgla.models.RemoteDbData;
import hu.privavio.android.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AppDordeZo extends AppRoot {

    //Intent keys
    public static final String KEY_PRODUCT_ID = "hu.privavio.android.key.PRODUCT_ID";
    public static final String KEY_COMPANY_ID = "hu.privavio.android.key.COMPANY_ID";
    public static final String KEY_HTMLVIEW_ID = "hu.privavio.android.key.HTML_ID";
    public static final String KEY_PACKAGE_PCINDEX = "hu.privavio.android.key.PACKAGE_PCINDEX";
    public static final String KEY_SHOW_SCAN_SUCCESS_DIALOG = "hu.privavio.android.key.SHOW_SCAN_SUCCESS_DIALOG";

    //Filter
    public static final String KEY_FILTER_STRING = "hu.privavio.android.filter.STRING";
    public static final String KEY_FILTER_TITLE = "hu.privavio.android.filter.TITLE";
    public static final String KEY_FILTER_LINK = "hu.privavio.android.filter.LINK";
    public static final String KEY_FILTER_TAB = "hu.privavio.android.filter.TAB";
    public static final String KEY_FILTER_ACTIVITY = "hu.privavio.android.filter.ACTIVITY";
    public static final String KEY_FILTER_SERIALIZABLE = "hu.privavio.android.filter.SERIALIZABLE";
    //Prefs keys
    public static final String PREF_SORTIMENT_ID = "hu.privavio.android.ubmgla.prefs.sortiment_id";
    public static final String PREF_GKK_ID = "hu.privavio.android.ubmgla.prfs.db.gkk.id";
    public static final String PREF_DB_UPDATE_STATUS_INT = "hu.privavio.android.ubmgla.prfs.db.update_";

    public static final String PREF_USER_CHANGED_BOOL = "hu.privavio.android.ubmgla.prefs.user.changed";
    public static final String PREF_DB_AUTOMATIC_UPDATE_BOOL = "hu.privavio.android.ubmgla.prfs.db.automatic.update";
    public static final String PREF_SPONSORID = "hu.privavio.android.ubmgla.prefs.sponsorid";
    public static final String PREF_USER_ID = "hu.privavio.android.ubmgla.prefs.USER_ID_STRING";
    public static final String PREFS_LA_ACCEPTED = "hu.privavio.android.ubmgla.prfs.la_accepted";
    public static final String PREF_APP_VERSION_REQUIED = "hu.privavio.android.ubmgla.prefs.PREF_APP_VERSION_REQUIED";
    public static final String PREF_MODULE_SPC = "hu.privavio.android.ubmgla.prefs.spc";
    public static final String PREF_COMPACT_LIST_MODE = "hu.privavio.android.ubmgla.prefs.compact_list_mode";
    public static final String PREF_ZOOM_LEVEL_INT = "hu.privavio.android.ubmgla.prefs.zoom_level";
    public static final String PREF_LAST_DBCHECK_DATE = "hu.privavio.android.ubmgla.prefs.LAST_DBCHECK";
    public static final String PREF_OLD_PASSWORD_ENCRYPTED = "hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED";
    public static final String PREF_OLD_USER_NAME_ENCRYPTED = "hu.privavio.android.ubmgla.prefs.PREF_OLD_USER_NAME_ENCRYPTED";
    
    public static final int APP_VERSION = 4;

    //DB names
    public static final String DB_NAME_MODULESPC = "ModuleSpc.db3";
    public static final String DB_NAME_SYSTEM = "SystemLocal.db3";
    public static final String DB_NAME_ADVERT = "Advertising.db3";
    public static final String DB_NAME_INSURACNCE_COMPANY = "InsuranceCompany.db3";
    public static final String DB_NAME_DRUG_INFORMATION = "DrugInformation.db3";
    public static final String DB_NAME_DRUG_TEXT_INFORMATION = "DrugTextInformation.db3";

    public static final String _id = "_id";

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final int CONNECTION_TIMEOUT = 15000;

    public static final String CRASH_REPORT_URL = "http://dev.crashserver.example/server.php";

    /**
     * Set once in onCreate, so it reads false before then; getFragmentWidth and
     * getFragmentSeparatorWidth branch on it.
     */
    public static boolean TABLET = false;

    /**
     * Both tasks are built in onCreate with a null argument, and nothing in this class starts
     * them.
     */
    public static DbUpdate mDbUpdateTask;
    public static SaveUserChanged mSaveUserTask;

    /**
     * Stays null unless external storage was present during onCreate, so callers of
     * getExternalDbStorageTempPath must handle null.
     */
    private static File DB_PATH_TEMP = null;

    /**
     * All three collections are null until onCreate replaces them with empty ones.
     */
    public static HashMap<String, RemoteDbData> mRemoteDbStatus = null;
    public static HashMap<String, LocalDbData> mLocalDbStatus = null;
    public static HashSet<Integer> mDbsNeedsToBeUpdated = null;

    /**
     * Created in onCreate but never acquired or released in this class.
     */
    public static PowerManager.WakeLock mWakeLock = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the size bits of screenLayout are compared, so only XLARGE counts as a tablet and a
        // LARGE screen is treated like a phone.
        TABLET = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        SharedPreferences.Editor editor = prefs.edit();
        // The zoom level is overwritten with 2 on every start, so a value stored in an earlier run
        // never survives a restart; commit writes synchronously.
        editor.putInt(PREF_ZOOM_LEVEL_INT, 2);
        editor.commit();

        mRemoteDbStatus = new HashMap<String, RemoteDbData>();
        mLocalDbStatus = new HashMap<String, LocalDbData>();
        mDbsNeedsToBeUpdated = new HashSet<Integer>();

        mDbUpdateTask = new DbUpdate(null);
        mSaveUserTask = new SaveUserChanged(null);

        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Gelbe Liste Download");

        // Without external storage, neither the temp path nor the system database copy is set up.
        if (isSdPresent()) {
            DB_PATH_TEMP = getExternalFilesDir("/databases_temp");

            // Copy the bundled system database from the assets if it is missing
            File file = new File(DB_PATH + "/", DB_NAME_SYSTEM);
            // Only existence is checked here; whether the file is valid is left to
            // checkSystemLocalDb.
            if (!file.exists())
            {
                if (DEBUG)
                    Log.w("NO DB EXISTS: " + file.getPath());

                AssetManager assetManager = getAssets();
                // Try-with-resources closes both streams even when the copy throws; a failure is
                // only logged and startup continues.
                try (InputStream in = assetManager.open("database/" + DB_NAME_SYSTEM);
                     OutputStream out = new FileOutputStream(DB_PATH + "/" + DB_NAME_SYSTEM))
                {
                    copyFile(in, out);
                    out.flush();
                }
                catch (Exception e)
                {
                    Log.e("ERROR COPYING SYSTEMLOCAL DATABASE!!!", String.valueOf(e.getMessage()));
                }
            }
        }
    }

    @Override
    protected void initTag() {
        // Uses the package name as the log tag.
        TAG = getPackageName();
    }

    /**
     * Returns true when the database is valid or was re-copied from assets, and returns false only
     * when that copy throws. UserDbAdapter is closed on every path.
     */
    public static boolean checkSystemLocalDb() {
        boolean ret = true;
        File file = new File(DB_PATH + "/", DB_NAME_SYSTEM);
        if (!UserDbAdapter.getInstance().checkIfValid())
        {
            Log.e(TAG, "ERROR! DB INCONSISTENCY");

            // File.delete fails on a non-empty directory, so the folder normally survives this
            // call and only the database file is removed by the next line; mkdirs runs only when
            // the folder is really gone.
            DB_PATH.delete();
            file.delete();
            if (!DB_PATH.exists() && !DB_PATH.mkdirs()) Log.e(TAG, "SDCARD Setup Failure :: Problem creating Database folder");

            AssetManager assetManager = AppDordeZo.getContext().getAssets();

            try (InputStream in = assetManager.open("database/" + DB_NAME_SYSTEM);
                 OutputStream out = new FileOutputStream(DB_PATH + "/" + DB_NAME_SYSTEM))
            {
                copyFile(in, out);
                out.flush();
                UserDbAdapter.close();
            }
            catch (Exception e)
            {
                Log.e(TAG, String.valueOf(e.getMessage()));
                UserDbAdapter.close();
                ret = false;
            }
        }
        else
        {
            UserDbAdapter.close();
        }
        return ret;
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1; a 2500-byte asset is written as 1024, 1024
     * and 452 bytes. The streams are not closed here, since the callers' try blocks own them.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    
    /**
     * The arguments are concatenated as given with no encoding, so a slash inside a value adds an
     * extra path segment.
     */
    public static String getSSOUrl(String userName, String passWd) {

        return "http://sso.medinfo.example/rest/userDetails/YOUR_APP_ID/" + userName + "/" + passWd;
    }

    public static String getSSOUrl(String userName, String passWd, String promoCode) {
        // Same as the two-argument form, with the promo code appended as one more path segment.
        return "http://sso.medinfo.example/rest/userDetailsAct/YOUR_APP_ID/" + userName + "/" + passWd + "/" + promoCode;
    }

    public static String getDBXmlUrl(String userName, String passWd) {
        return "http://app.druglist.example/db/v4/YOUR_APP_ID/" + userName + "/" + passWd;
    }

    public static File getExternalDbStorageTempPath() {
        return DB_PATH_TEMP;
    }

    /**
     * Any id outside 1 to 6 returns null; callers append ".db3" themselves, for example 3 becomes
     * DrugInformation.db3.
     */
    public static String getFilenameForId(int id) {
        String ret = null;
        switch (id) {
            case 1:
                ret = "Advertising";
                break;
            case 2:
                ret = "ModuleSpc";
                break;
            case 3:
                ret = "DrugInformation";
                break;
            case 4:
                ret = "DrugTextInformation";
                break;
            case 5:
                ret = "InsuranceCompany";
                break;
            case 6:
                ret = "SystemLocal";
                break;
        }
        return ret;
    }

    /**
     * Inverse of getFilenameForId: a name with no match yields 0, matching is case-sensitive, and
     * a null name throws because equals is called on it.
     */
    public static int getIdForFilename(String fileName) {
        int ret = 0;
        if (fileName.equals("Advertising")) {
            ret = 1;
        }
        else if (fileName.equals("ModuleSpc")) {
            ret = 2;
        }
        else if (fileName.equals("DrugInformation")) {
            ret = 3;
        }
        else if (fileName.equals("DrugTextInformation")) {
            ret = 4;
        }
        else if (fileName.equals("InsuranceCompany")) {
            ret = 5;
        }
        else if (fileName.equals("SystemLocal")) {
            ret = 6;
        }

        return ret;
    }

    /**
     * Parses the whole string with a default factory, so the parser is not namespace-aware. Every
     * failure, including the NullPointerException from a null string, is logged and the method
     * returns null.
     */
    public static Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {

            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));

        } catch (NullPointerException e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        } catch (SAXException e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        } catch (IOException e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        } catch (DOMException e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));

        }
        catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        }
        return doc;

    }


    public static HashSet<Integer> getNonExistingDbs() {
        HashSet<Integer> ret = new HashSet<Integer>(6);
        // Checks ids 1, 3, 4 and 5; id 6, the system database, is never part of the result.
        for (int i = 1; i <= 5; i++)
        {
            // The SPC module database is optional and checked separately
            if (i == 2) continue;
            File dbFile = new File(DB_PATH.getAbsolutePath() + "/" + getFilenameForId(i) + ".db3");
            if (!dbFile.exists()) ret.add(i);
            else if (dbFile.length() < 24000) ret.add(i);
        }
        return ret;
    }

    /**
     * True only when ModuleSpc.db3 exists and holds at least 4000 bytes.
     */
    public static boolean isSpcDatabaseExsists() {
        File dbFile = new File(DB_PATH.getAbsolutePath() + "/" + getFilenameForId(2) + ".db3");
        return dbFile.exists() && dbFile.length() >= 4000;
    }

    public static int getFragmentWidth() {
        int ret = 0;

        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // A tablet gets half of the longer screen side minus half the separator, whatever the
        // orientation. With a 1280x800 display and a 20-pixel separator, the result is 640 - 10 =
        // 630. A phone gets the shorter side, for example 800. Integer division rounds down.
        if (AppDordeZo.TABLET)
        {
            int seperatorWidth = getFragmentSeparatorWidth();
            if (display.getWidth() > display.getHeight())
            {
                ret = (display.getWidth() / 2) - (seperatorWidth / 2);
            }
            else
            {
                ret = (display.getHeight() / 2) - (seperatorWidth / 2);
            }
        }
        else
        {
            if (display.getWidth() < display.getHeight())
            {
                ret = display.getWidth();
            }
            else
            {
                ret = display.getHeight();
            }
        }

        return ret;
    }

    public static int getFragmentSeparatorWidth()
    {
        // On tablets convertToPx is called with 10, and on phones the separator width is 0, so
        // phone widths are not reduced.
        return AppDordeZo.TABLET ? convertToPx(10) : 0;
    }
}
