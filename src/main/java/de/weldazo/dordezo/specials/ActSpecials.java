/*
 * Shows HTML special content in a SpecialsText fragment. For a content id taken from the intent or
 * from a link, it makes sure the file is cached, asking the DAO to write it when missing, then
 * reads the file into a string and hands it to the fragment. The fragment either displays it at
 * once or keeps it until its view exists.
 */
package de.weldazo.dordezo.specials;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.testflightapp.lib.core.Logger;

import de.weldazo.dordezo.db.dao.SpecialButtonsDao;

import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.utils.MenuType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ActSpecials extends RootFragmentActivity{
	 
	private SpecialsText fragment;
	private SpecialButtonsDao specialButtonsDao;
	private File contentFile;
	private RelativeLayout muProgressBar;
	private GlMenu mMenu;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ml_fragments);
		mMenu = new GlMenu(this, MenuType.SPECIALS_WEBVIEW);
		super.onCreate(savedInstanceState);
		
		muProgressBar = (RelativeLayout)findViewById(R.id.progressBar);
		ProgressBar progressBar = (ProgressBar)muProgressBar.findViewById(R.id.progressImage);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));
		
		specialButtonsDao = new SpecialButtonsDao();

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Creates the fragment only when the stack is empty. On recreation the fragment field
		// stays null, so loadContent does nothing.
		if(mFragmentStack.size()==0){
			fragment = new SpecialsText(ActSpecials.this);
			startFragment(fragment, 1);
			loadContent();
		}
	}
	
	@Override
	protected void onStart() {
		// onStart runs before onPostCreate, so on first launch fragment is still null here and
		// onPostCreate does the loading.
		loadContent();
		super.onStart();
	}
	public void loadContent(){
		loadContent(null);
	}
	public void loadContent(String contentid) {
		try{
			if(fragment!=null){
				if(contentid==null)
					contentid = getIntent().getStringExtra("contentid");

				specialButtonsDao.getContent(Integer.parseInt(contentid),false);
				contentFile = new File(getExternalFilesDir("adcontents"),"adcontent"+contentid);
				// A cached file is reused; the DAO writes it only when it is missing.
				if(!contentFile.exists())
					specialButtonsDao.dumpContent(Integer.parseInt(contentid), contentFile, false, false);
				if(contentFile.exists()){
					StringBuffer contentBuffer = new StringBuffer();
					BufferedReader contentReader = new BufferedReader(new FileReader(contentFile));
					int readedByte;
					// Reads one char at a time; FileReader decodes with the platform default
					// charset.
					while((readedByte=contentReader.read())>-1)
						contentBuffer.append((char)readedByte);
						
					fragment.loadContent(contentBuffer.toString());
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			Logger.e("GLAPP","Advetisement HTML load error",ex);
		}
	}
}
