/*
 * Application base class that fills shared static state at start: the context, a preferences store
 * named after TAG, a debug flag, the screen width and storage folders for databases and images.
 * The static getters return these fields, so they keep their defaults, null or 0, until onCreate
 * has run. It also offers helpers for MD5 hex strings, dip to pixel conversion, the app version
 * code and free external space.
 */
package hu.privavio.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AppRoot extends Application{
	public static final boolean LIVELOG = false;
	public static boolean DEBUG = false;
	
	public static String TAG ;
    
    protected static File IMAGES_PATH = null;
    protected static File DB_PATH = null;
    protected static Context context = null;
    protected static SharedPreferences prefs;
    protected static int screenWidth = 0;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	context = getApplicationContext();

    	// initTag has to set TAG here, because the next line builds the preferences file name from
    	// it.
    	initTag();
    	prefs = getSharedPreferences(TAG+".prefsstore", MODE_PRIVATE);
    	// DEBUG follows the application's debuggable flag rather than a build constant.
    	DEBUG = ( 0 != ( this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    	
    	WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	screenWidth = display.getWidth();
    	
    	// Both folders stay null when external storage is not writable. The images folder is set
    	// only once the database folder exists or could be created.
    	if (isSdPresent()) {
    		DB_PATH = getExternalFilesDir("/databases");
    		if (DB_PATH != null && (DB_PATH.exists() || DB_PATH.mkdirs())){
    			IMAGES_PATH = getExternalFilesDir("/images");
    			if(!IMAGES_PATH.exists()) IMAGES_PATH.mkdirs(); 
    		}
    	}
    }
    
    protected abstract void initTag();
    
    public static boolean isSdPresent() {
    	String state = Environment.getExternalStorageState();
    	boolean mExternalStorageAvailable = false,
    			mExternalStorageWriteable = false;

    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		// We can read and write the media
    		mExternalStorageAvailable = mExternalStorageWriteable = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		// We can only read the media
    		mExternalStorageAvailable = true;
    		mExternalStorageWriteable = false;
    	}

    	// A read-only mount still returns false, because both flags must be true.
    	return mExternalStorageAvailable && mExternalStorageWriteable;
    }
    
	public static String md5(String plaintext){
		String res = null;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(plaintext.getBytes());
			byte[] digest = m.digest();
			// Signum 1 keeps the number positive. Leading zero bytes vanish from the hex string,
			// so the loop pads with zeros until the length is a multiple of 16; 31 digits become
			// 32. If the algorithm is missing, the result is null.
			BigInteger bigInt = new BigInteger(1, digest);
			res = bigInt.toString(16);
			
			while (res.length() % 16 != 0){
				res = "0" + res;
			}
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return res;
	}
    
    public static int convertToPx(int dips){
    	// Relies on the context stored in onCreate.
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getContext().getResources().getDisplayMetrics());
    }
    
    public static File getExternalDbStoragePath() {
		return DB_PATH;
	}
    
    public static File getImagesPath() {
    	return IMAGES_PATH;
	}
    
    public static File getDbPath(){
    	return DB_PATH;
    }
    
    public static Context getContext(){
    	return context;
    }
    
    public static SharedPreferences getPrefs(){
    	return prefs;
    }
    
    public static int getScreenWidth(){
    	return screenWidth;
    }
    
    public static int getAppVersion(){
    	int v = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			v = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns 0 when the package lookup fails.
		return v;
    }
    
    public static long getFreeSpace(){
    	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    	// Both factors are widened to long before multiplying, so a large card does not overflow
    	// int.
    	return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }
}
