/*
 * Downloads a list of content items one after another on a background thread and saves each one
 * under the base path. doInBackground starts the first id. Each completion then advances the
 * shared downloadIndex and starts the next id, whether it comes from the downloader's listener
 * callback or from a direct call when an item is skipped or fails. Items are therefore fetched in
 * list order until the index reaches the list size.
 */
package hu.privavio.android.ubmgla.service;

import android.os.AsyncTask;
import android.util.Log;

import de.weldazo.dordezo.db.dao.SpecialButtonsDao;
import de.weldazo.dordezo.http.HttpContentDownloader;
import de.weldazo.dordezo.http.HttpDownloadListener;
import de.weldazo.dordezo.models.SpecialVideo;

import java.io.File;
import java.util.List;

public class BatchOnlineContentLoader extends AsyncTask<List<Integer>, Integer, Integer> implements HttpDownloadListener {
	
	private SpecialButtonsDao contentDao;
	private List<Integer> mDownloadList;
	/**
	 * Position in mDownloadList of the current item; only onDownloadCompleted advances it.
	 */
	private int downloadIndex = 0;
	
	private String mBasePath;
	
	public BatchOnlineContentLoader(String basePath) {
		mBasePath = basePath;
		contentDao = new SpecialButtonsDao();
	}

	@Override
	protected Integer doInBackground(List<Integer>... params) {
		Integer result;
		// An absent or empty list yields 0 and starts nothing. A result of 1 only means the chain
		// has started.
		if (params.length == 0 || params[0].size() == 0) {
			result = 0;
		} else {
			mDownloadList = params[0];
			makeDownload(mDownloadList.get(0));
			result = 1;
		}
		return result;
	}	
	
	protected void makeDownload(Integer contentid) {
		int index = downloadIndex;
		try {
			HttpContentDownloader contentDownloader = new HttpContentDownloader(contentid.toString(), this);
	    	// The target name appends the id to a fixed prefix, e.g. id 42 is saved as
	    	// adcontent42.
	    	File contentFile = new File(mBasePath, "adcontent" + contentid);

	    	SpecialVideo contentDesc = contentDao.getContent(contentid, true);
	    	
	    	// Only http or https URLs, in any letter case, are downloaded; any other URL is
	    	// skipped at once.
	    	if (!contentDesc.getUrl().toLowerCase().startsWith("http://") && !contentDesc.getUrl().toLowerCase().startsWith("https://")) {
				onDownloadCompleted(0);
			} else {
		    	contentDownloader.downloadContent(contentDesc.getUrl(), contentFile, false, null);
			}
		} catch (Exception ex) {
			Log.e("GLAPP", "Batch video download error", ex);
			// The batch goes on with the next id, unless the failed download has told this listener already.
			if (downloadIndex == index) {
				onDownloadCompleted(0);
			}
		}		
	}

	//HttpDownloadListener implementation
	@Override
	public void onDownloadCompleted(int length) {
		downloadIndex++;
		if (downloadIndex < mDownloadList.size()) {
			makeDownload(mDownloadList.get(downloadIndex));
		}
	}

}
