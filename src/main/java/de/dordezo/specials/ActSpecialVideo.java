/*
 * Plays a downloaded special video in landscape. When the launching intent names a special menu
 * button, it also shows a button that acts on that ad. onStart reads the content id and loads the
 * content's description and URL through SpecialButtonsDao. It then either joins a download already
 * registered for that id or starts a new one into app-specific external storage. The downloader
 * calls onDownloadCompleted, which plays the file whose path onStart stored in videoFile, so that
 * field must be set before a download finishes.
 */
package de.dordezo.specials;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.testflightapp.lib.core.Logger;

import de.weldazo.dordezo.db.dao.SpecialButtonsDao;
import de.weldazo.dordezo.http.HttpContentDownloader;
import de.weldazo.dordezo.http.HttpDownloadListener;
import de.weldazo.dordezo.models.SpecialMenuButton;
import de.weldazo.dordezo.models.SpecialVideo;

import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.utils.AdOnclickListener;

import java.io.File;

public class ActSpecialVideo extends FragmentActivity implements HttpDownloadListener{

	private Button specialVideoDrugButton,specialVideoBackButton;
	private VideoView specialVideoView;
	private SpecialButtonsDao specialButtonsDao;
	/**
	 * Target file for the video, set in onStart and read later by onDownloadCompleted.
	 */
	private File videoFile;
	private Intent mIntent;
	
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.ml_specialvideo);
		super.onCreate(savedInstanceState);
		
		specialButtonsDao = new SpecialButtonsDao();
		
		specialVideoView = (VideoView)findViewById(R.id.specialVideoView);
		specialVideoDrugButton = (Button)findViewById(R.id.specialVideoDrugButton);
		specialVideoBackButton = (Button)findViewById(R.id.specialVideoBackButton);
		specialVideoBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The back button only closes this activity.
				finish();
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		mIntent = getIntent();
		String contentid = getIntent().getStringExtra("contentid");
		SpecialMenuButton adButton = null;
		SpecialVideo sp = null;
		super.onStart();
		// Without a "contentid" extra, nothing is loaded, downloaded or played.
		if(contentid != null){
			
			// The button id defaults to 0 when the extra is absent. An id matching none of the
			// three place ids leaves adButton null, so the action button is not made visible here.
			int buttonid = mIntent.getIntExtra("buttonid", 0);
			if(buttonid == GlMenu.SPECIALBUTTON1_PLACE_ID){
				adButton = GlMenu.getSpecialMenuButtons(false)[0];
			} else if(buttonid== GlMenu.SPECIALBUTTON2_PLACE_ID){ 
				adButton = GlMenu.getSpecialMenuButtons(false)[1];
			} else if (buttonid == GlMenu.SPECIALBUTTON3_PLACE_ID){
				adButton = GlMenu.getSpecialMenuButtons(false)[2];
			}
			
			try {
				// The content id must parse as an integer. A parse failure or query error is only
				// logged, and sp stays null.
				sp = specialButtonsDao.getContent(Integer.parseInt(contentid), true);
			} catch (Exception e) {
				Logger.e("GLAPP", "Special content info query error", e);
			}	
			if(adButton != null){
				specialVideoDrugButton.setOnClickListener(new AdOnclickListener(this, adButton));
				specialVideoDrugButton.setVisibility(View.VISIBLE);
				if(sp != null) {
					try {
						specialVideoDrugButton.setText(sp.getDescription() + " >>>");
					}catch (Exception e) {
						Logger.e("GLAPP", "Special content info query error", e);
					}
				}
			}
			
			try {
				videoFile = new File(getExternalFilesDir("adcontents"),"adcontent"+contentid);
				// The shared download list is keyed by content id. An entry means a download for
				// this file is already running, so this activity only subscribes to it instead of
				// fetching it twice.
				HttpContentDownloader contentDownloader = HttpContentDownloader.getDownloadList().get(contentid);
				if(contentDownloader != null){
					contentDownloader.addListener(this);
				} else if(contentDownloader == null){
					contentDownloader = new HttpContentDownloader(contentid, this);
					contentDownloader.execute(sp.getUrl(),videoFile.getAbsolutePath());
				}
			}catch (Exception e) {
				Logger.e("GLAPP", "Video play error", e);
			}
			
		}
	}
	
	@Override
	public void onDownloadCompleted(int receivedBytes) {
		// The callback may arrive off the main thread, while the VideoView has to be driven from
		// the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				specialVideoView.setVideoPath(videoFile.getAbsolutePath());
				specialVideoView.start();
			}
		});
	}
	
}
