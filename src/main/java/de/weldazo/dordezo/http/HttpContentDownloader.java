/*
 * Downloads a URL into a file on a background thread and registers each downloader in a static map
 * under a caller-given key, so a later caller can attach a listener instead of starting the same
 * download again. The constructor adds the downloader to the map, and downloadContent removes it
 * when it ends. stopDownload also removes it, and getDownloadList removes it after stopping it
 * once it is too old or too idle. Listeners are told of a finished file through
 * onDownloadCompleted with a byte count, or with the server's content length when an existing file
 * is reused.
 */
package de.weldazo.dordezo.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

public class HttpContentDownloader extends AsyncTask<String,Integer,Long>{

	private HttpURLConnection connection = null;
	// Set when registered, so a download still queued or connecting is not purged as old.
	private long startTime = System.currentTimeMillis();
	/**
	 * Bytes written in this download; cast to int when passed to listeners.
	 */
	private long totalDownloadBytes=0l;
	private boolean downloadCancelled = false;
	private LinkedList<HttpDownloadListener> downloadListeners;
	/**
	 * Milliseconds between the last two reads that returned data. It is measured only after a read
	 * returns, so a read that is still blocked does not raise it.
	 */
	private long idleTime = 0l;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private String mKey;
	
	
	/**
	 * Shared map from key to running downloader; null until the first getDownloadList call creates
	 * it.
	 */
	private static HashMap<String,HttpContentDownloader> downloadList;
	
	
	/**
	 * Creates the map on first use; otherwise stops and drops stale entries before returning it.
	 * For example, an entry started 301000 ms ago is past the 300000 ms limit, and one whose last
	 * gap between reads was 10001 ms is past the 10000 ms limit.
	 */
	public static HashMap<String,HttpContentDownloader> getDownloadList(){
		if(downloadList!=null){
			LinkedList<String> tobeDeleted = new LinkedList<String>();
			// iterate over a copy, stopDownload() removes entries from the map
			for(String downloadKey:new LinkedList<String>(downloadList.keySet())){
				HttpContentDownloader contentDownloader = downloadList.get(downloadKey);
				if(System.currentTimeMillis() - contentDownloader.getStartTime()>5*60*1000){
					contentDownloader.stopDownload();
					tobeDeleted.add(downloadKey);
				}
				else if(contentDownloader.getIdleTime()>10*1000){
					contentDownloader.stopDownload();
					tobeDeleted.add(downloadKey);
				}
			}
			// stopDownload has usually removed these keys already; removing an absent key does
			// nothing.
			for(String deleteKey: tobeDeleted){
				downloadList.remove(deleteKey);
			}
			return downloadList;
		}
		else{
			downloadList = new HashMap<String,HttpContentDownloader>();
			return downloadList;
		}
	}
	
	
	/**
	 * Registers under the key, replacing any downloader already stored under the same key.
	 */
	public HttpContentDownloader(String key, HttpDownloadListener downloadListener){
		super();
		mKey = key;
		downloadListeners = new LinkedList<HttpDownloadListener>();
		if(downloadListener!=null)
			downloadListeners.add(downloadListener);
		getDownloadList().put(key, this);
	}
	
	public HttpContentDownloader(String key){
		this(key, null);
	}

	
	/**
	 * Blocks until the transfer ends, so it runs off the UI thread through doInBackground. A
	 * response other than 200 throws. Unless force is set, an existing file at least as long as
	 * the reported length is kept as it is.
	 */
	public void downloadContent(String url, File targetfile, boolean force, HttpDownloadListener downloadListener) throws Exception{
			
		if(downloadListener!=null)
			downloadListeners.add(downloadListener);
		
		inputStream = null;
		outputStream = null;
		boolean completed = false;
		try{
		    URL downloadURL  = new URL(url); 
		    //open a connection to that URL. 
		    connection = (HttpURLConnection)downloadURL.openConnection();
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {                
				throw new Exception("Connection failed with response code "+connection.getResponseCode());
			}
		
			int downloadLength = connection.getContentLength();
			// A server length of 5000 with a 5000-byte file skips the download and reports 5000.
			// getContentLength returns -1 when the length is unknown, so any existing file is then
			// kept too.
			if(targetfile.exists() && (connection.getContentLength()<=targetfile.length() && !force)) {
			    
				for(HttpDownloadListener aListener:downloadListeners)
					aListener.onDownloadCompleted(downloadLength);
				return;
			}
			
			// Restarts the five-minute clock at the start of the transfer, so time spent
			// connecting does not count toward it.
			startTime = System.currentTimeMillis();
						
			inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(targetfile);
			byte[] data = new byte[1024*4];
			int readedbytes;

			long lastReceivedTime = System.currentTimeMillis();
            while((readedbytes=inputStream.read(data))!=-1){
            	idleTime = System.currentTimeMillis() - lastReceivedTime;
            	lastReceivedTime = System.currentTimeMillis();
            	// This checks the AsyncTask cancel flag. stopDownload instead closes the stream,
            	// which makes read throw into the catch below.
            	if(isCancelled()){
            		inputStream.close();
            		break;
            	}
            	
            	totalDownloadBytes+=readedbytes;
            	outputStream.write(data, 0, readedbytes);
            }
            completed = !isCancelled();
            
		}
		catch(Exception ex){
			// A failure before the target file is opened leaves the file of an earlier download as it was.
			completed = outputStream==null && !downloadCancelled && targetfile.exists();
			throw ex;
		}
		finally{
			if(inputStream!=null)
				inputStream.close();
			if(outputStream!=null)
				outputStream.close();
			if(connection!=null)
				connection.disconnect();
			if(mKey!=null)
				downloadList.remove(mKey);
			// Listeners hear here only of a whole file: not after a cancel, a failed transfer or
			// the early return above, which told them already.
			if(completed)
				for(HttpDownloadListener aListener:downloadListeners)
					aListener.onDownloadCompleted((int)totalDownloadBytes);
		}
	}

	/**
	 * Marks the download cancelled, closes its streams and connection, and unregisters it,
	 * ignoring any error. A transfer still running then fails in downloadContent, and because the
	 * flag is set its listeners are not told.
	 */
	public void stopDownload(){
		downloadCancelled = true;
		try{
			if(inputStream!=null){
				inputStream.close();
				inputStream=null;
			}
			if(outputStream!=null){
				outputStream.close();
				outputStream=null;
			}
			if(connection!=null){
				connection.disconnect();
				connection=null;
			}
			if(mKey!=null)
				downloadList.remove(mKey);
		}
		catch(Exception ex){}
	}
	
	public boolean isDownloadCancelled() {
		return downloadCancelled;
	}
	
	public void setDownloadCancelled(boolean downloadCancelled) {
		this.downloadCancelled = downloadCancelled;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getIdleTime() {
		return idleTime;
	}

	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}


	public void addListener(HttpDownloadListener downloadListener) {
		downloadListeners.add(downloadListener);
		
	}


	/**
	 * params hold the URL, the target path and an optional "true" that forces a new download.
	 * Returns 1 when it finishes and 0 after logging an error.
	 */
	@Override
	protected Long doInBackground(String... params) {
		try {
			downloadContent(params[0], new File(params[1]), params.length>2 && params[2].equals("true"),null);
		} catch (Exception ex) {
			Log.e("GLAPP","Video download error",ex);
			return 0l;
		}
		return 1l;
	}
}
