/*
 * Plays the ad video for the intent's "contentid". It uses "buttonid" to find the matching special
 * menu button and turns the drug button into that ad's link, labelled with the content description
 * from the DAO. It then either joins a download already registered under the content id or starts
 * a new one into the app's external "adcontents" directory. Playback starts only when the download
 * listener fires.
 */
package de.weldazo.dordezo.specials;

import android.content.Intent;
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
import java.util.logging.Level;

public class ActSpecialVideo extends FragmentActivity implements HttpDownloadListener{

	private VideoView specialVideoView;
	private Intent mIntent;
	private Button specialVideoDrugButton;
	private Button specialVideoBackButton;
	private SpecialButtonsDao specialButtonsDao;
	private File videoFile;

	@Override
	public void onCreate(Bundle icicle) {
		setContentView(R.layout.ml_specialvideo);
		super.onCreate(icicle);
		
		specialVideoView = (VideoView)findViewById(R.id.specialVideoView);
		specialVideoDrugButton = (Button)findViewById(R.id.specialVideoDrugButton);
		specialVideoBackButton = (Button)findViewById(R.id.specialVideoBackButton);
		// The progress panel stays hidden until a download is started or joined.
		findViewById(R.id.videoDownloadProgressPAn).setVisibility(View.INVISIBLE);
		
		specialVideoBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		specialButtonsDao = new SpecialButtonsDao();

	}
	
	
	@Override
	protected void onStart() {
		SpecialVideo contentdesc = null;
		SpecialMenuButton specialmenubutton=null;
		String contentid = getIntent().getStringExtra("contentid");
		
		super.onStart();
		if(contentid!=null){
			// The default is 0. If no place id matches, specialmenubutton stays null and the drug
			// button keeps its layout state.
			int buttonid = getIntent().getIntExtra("buttonid", 0);
			
			if(buttonid==GlMenu.SPECIALBUTTON1_PLACE_ID)
				specialmenubutton = GlMenu.getSpecialMenuButtons(false)[0];
			else if(buttonid==GlMenu.SPECIALBUTTON2_PLACE_ID)
				specialmenubutton = GlMenu.getSpecialMenuButtons(false)[1];
			else if(buttonid==GlMenu.SPECIALBUTTON3_PLACE_ID)
				specialmenubutton = GlMenu.getSpecialMenuButtons(false)[2];
			
			try {
				contentdesc = specialButtonsDao.getContent(Integer.parseInt(contentid), true);
			} catch (Exception ex) {
				Logger.e("GLAPP","Special content info query error",ex);
			}
			
			if(specialmenubutton!=null){
				specialVideoDrugButton.setOnClickListener(new AdOnclickListener(ActSpecialVideo.this,specialmenubutton));
				specialVideoDrugButton.setVisibility(View.VISIBLE);
				if(contentdesc!=null)
					specialVideoDrugButton.setText(contentdesc.getDescription() + " >>>");
			}
			
			try{
				// Uses the same "adcontent" plus id naming inside "adcontents" as ActSpecials uses
				// for HTML content.
				videoFile = new File(getExternalFilesDir("adcontents"),"adcontent"+contentid);
				findViewById(R.id.videoDownloadProgressPAn).setVisibility(View.VISIBLE);
				
				// Re-entering the screen attaches to a download still registered for this id
				// instead of starting a second one. getDownloadList first drops stale entries.
				HttpContentDownloader contentDownloader = HttpContentDownloader.getDownloadList().get(contentid);
				if(contentDownloader!=null){
					contentDownloader.addListener(ActSpecialVideo.this);
				}
				else{
					contentDownloader = new HttpContentDownloader(contentid, ActSpecialVideo.this);
					// No force flag is passed, so a complete earlier file is reused. If the
					// content query failed, contentdesc is null and this line throws into the
					// catch below, and no download starts.
					contentDownloader.execute(contentdesc.getUrl(),videoFile.getAbsolutePath());
				}
			}
			catch(Exception ex){
				java.util.logging.Logger.getLogger("global").log(Level.SEVERE,"Video play error",ex);
				Logger.e("GLAPP","Video play error",ex);
			}
		}
	}


	@Override
	public void onDownloadCompleted(int receivedBytes) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				specialVideoView = (VideoView)findViewById(R.id.specialVideoView);
				findViewById(R.id.videoDownloadProgressPAn).setVisibility(View.INVISIBLE);
				specialVideoView.setVideoPath(videoFile.getAbsolutePath());
				specialVideoView.start();
			}
		});
	}

}
