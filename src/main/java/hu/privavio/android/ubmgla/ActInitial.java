/*
 * Start screen activity that sends users without a stored user id to the login screen, starts
 * downloading advertisement contents and shows the Initial fragment as page 1. Two flags block the
 * menu from opening and close it on resume: a missing database, or a required app version above
 * the current one. Both are computed in onCreate and again in onResume.
 */
package hu.privavio.android.ubmgla;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import de.weldazo.dordezo.db.dao.SpecialButtonsDao;

import hu.privavio.android.ubmgla.fragments.Initial;
import hu.privavio.android.ubmgla.service.BatchOnlineContentLoader;

import java.util.List;

public class ActInitial extends RootFragmentActivity
{
	private Initial initial;
	/**
	 * Ha hiányzik valamelyik adatbázis, akkor nem nyissuk meg a menüt
	 */
	private boolean isAnyDbMissing = false;
	
	/**
	 * Ha túl régi az app, akkor nem nyissuk meg a menüt
	 */
	private boolean isOldApp = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ml_fragments);
		if(!AppDordeZo.getPrefs().contains(AppDordeZo.PREF_USER_ID)){
			Intent intent = new Intent(this, ActLogin.class);
			startActivity(intent);
			// finish does not end this method, so the rest of onCreate still runs.
			finish();
		}
		isAnyDbMissing = AppDordeZo.getNonExistingDbs().size() > 0;
		// When no requirement is stored it counts as version 0 and never blocks.
		isOldApp = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_APP_VERSION_REQUIED, 0) > AppDordeZo.APP_VERSION;
		
		loadAdVideos();
		// The special buttons are read again: the advertising database or the user may be new.
		GlMenu.getSpecialMenuButtons(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// An empty stack means Initial is opened at position 1; otherwise the bottom entry is
		// reused as the Initial fragment.
		if (mFragmentStack.size() == 0) {
			initial = new Initial();
			startFragment(initial, 1);
		} else {
			initial = (Initial) mFragmentStack.get(0);
		}
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		isAnyDbMissing = AppDordeZo.getNonExistingDbs().size() > 0;
		isOldApp = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_APP_VERSION_REQUIED, 0) > AppDordeZo.APP_VERSION;
		
		if (isOldApp || isAnyDbMissing) {
			if (initial.getMenu() != null){
				initial.getMenu().closeMenu();				
			}
		}
		super.onResume();
	}
	
	@Override
	public void openMenu() {
		if(!isAnyDbMissing && !isOldApp){
			Handler handler = new Handler();
			// The menu opens after a one second delay. The null checks cover the fragment or its
			// menu being gone by then.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (initial != null && initial.getMenu() != null) {
						initial.getMenu().openMenu();
					}
				}
			}, 1000);
		}
	}
	
	private void loadAdVideos(){
		try{
			SpecialButtonsDao specialButtonDao = new SpecialButtonsDao();
			
			List<Integer> videoIds = specialButtonDao.listContents();
			// Any failure, including a null external files directory, is printed and ignored so
			// that startup continues.
			BatchOnlineContentLoader batchDownloader = new BatchOnlineContentLoader(getExternalFilesDir("adcontents").getAbsolutePath());
			batchDownloader.execute(videoIds);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
