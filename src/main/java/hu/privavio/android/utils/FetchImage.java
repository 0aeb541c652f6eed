/*
 * Loads a bitmap for one URL off the UI thread and shows it in an ImageView. doInBackground tries
 * a map shared between tasks, then a disk file named by the URL's MD5, then an HTTP download. A
 * download is written to that file and decoded back from it, so later lookups find it on disk.
 * onPostExecute stores the result in the shared map and posts it to the view through a Handler,
 * but only while the view's content description equals the URL.
 */
package hu.privavio.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.ImageView;

import hu.privavio.android.AppRoot;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FetchImage extends AsyncTask<Void, Void, Bitmap> {
	private ImageView image;
	private String url;
	/**
	 * URL-keyed cache shared with other tasks; every access in this class synchronizes on the map
	 * object itself.
	 */
	private TreeMap<String, Bitmap> mBitmaps;

	/**
	 * Longest side, in pixels, that decoded images are reduced toward; 0 (left by the first
	 * constructor) turns subsampling off.
	 */
	protected int IMAGE_MAX_SIZE = 0;	

	public FetchImage(ImageView image, String url,
			TreeMap<String, Bitmap> mBitmaps) {
		super();
		this.image = image;
		this.url = url;
		this.mBitmaps = mBitmaps;
	}
	
	public FetchImage(ImageView image, String url,
			TreeMap<String, Bitmap> bitmaps,
			int maxSize) {
		super();
		this.image = image;
		this.url = url;
		this.mBitmaps = bitmaps;
		IMAGE_MAX_SIZE = maxSize;
	}

	@Override
	protected Bitmap doInBackground(Void... noparams) {
		Bitmap bitmap = null;
		// Lookup order is memory, disk, network, so a URL is downloaded only when neither cache
		// holds it.
		// The map is filled on the UI thread in onPostExecute, so it is read under its lock.
		synchronized (mBitmaps) {
			bitmap = mBitmaps.get(this.url);
		}
		if (bitmap == null) {
			// The MD5 file name matches what saveToSdCard writes, so an earlier download is found
			// here.
			bitmap = readFromSDCard(AppRoot.md5(this.url));
			if (bitmap == null) {
				bitmap = fetchBitmap(this.url);
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (mBitmaps) {
				// If another task stored this URL first, that bitmap stays in the map; this one is
				// still shown below.
				if (!mBitmaps.containsKey(this.url)) {
					mBitmaps.put(this.url, bitmap);
				}
			}
			// A view whose content description has since changed to another URL is left untouched,
			// so an earlier result cannot overwrite a later request.
			if (image.getContentDescription().equals(this.url)) {
				// Created here on the UI thread, the Handler uses that thread's looper, so the
				// image is set on a later pass of the message loop.
				ImageHandler itHandler = new ImageHandler(image);
				Message msgObj = itHandler.obtainMessage(1, bitmap);
				itHandler.sendMessage(msgObj);
			}
		}
	}

	/**
	 * Uses a 3 s connect and 4 s read timeout and returns null for an invalid URL or any failure.
	 * A connect timeout gets one more identical attempt; other exceptions from the first attempt
	 * are swallowed.
	 */
	private Bitmap fetchBitmap(String url) {
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			if (!URLUtil.isValidUrl(url)) {
				return null;
			}
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 4000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpGet request = new HttpGet(url);
			httpClient.setParams(httpParameters);
			HttpResponse response = httpClient.execute(request);
			is = response.getEntity().getContent();
			bitmap = saveToSdCard(is, AppRoot.md5(url));
			is.close();
		} catch (ConnectTimeoutException e) {
			// one retry after a connection timeout
			try {
				if (!URLUtil.isValidUrl(url)) {
					return null;
				}
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 4000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpGet request = new HttpGet(url);
				httpClient.setParams(httpParameters);
				HttpResponse response = httpClient.execute(request);
				is = response.getEntity().getContent();
				bitmap = saveToSdCard(is, AppRoot.md5(url));
				is.close();
			} catch (ConnectTimeoutException cte) {
			} catch (MalformedURLException e1) {
			} catch (IOException ioe) {
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Copies the stream into <images path>/<fileName>.png in 4 KB chunks, then decodes that file.
	 * The bytes are stored as received, not re-encoded. Returns null if the file cannot be opened
	 * or an I/O error occurs.
	 */
	private Bitmap saveToSdCard(InputStream in, String fileName) {
		File f = new File(AppRoot.getImagesPath() + File.separator + fileName
				+ ".png");
		byte[] buffer = new byte[1024 * 4];
		FileOutputStream fo = null;

		try {
			// Returns false when the file exists; FileOutputStream then truncates it, so a rewrite
			// still works.
			f.createNewFile();
			fo = new FileOutputStream(f);
		} catch (IOException e1) {
			return null;
		}

		try {
			BufferedOutputStream bos = new BufferedOutputStream(fo,
					buffer.length);
			int size = in.read(buffer, 0, buffer.length);

			while (size != -1) {
				bos.write(buffer, 0, size);
				size = in.read(buffer, 0, buffer.length);
			}

			bos.flush();
			bos.close();
			fo.flush();
			fo.close();
			
            int scale = 1;
        	if (IMAGE_MAX_SIZE > 0) {
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            o.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(f.getPath(), o);
	            // power-of-two sample size bringing the larger side near IMAGE_MAX_SIZE
	            if ((o.outHeight > IMAGE_MAX_SIZE) || (o.outWidth > IMAGE_MAX_SIZE)) {
	                // Example: limit 100 and an 800x600 image give 100/800 = 0.125, whose log base
	                // 0.5 is 3, so scale 8 and a 100x75 result. With limit 300 and 800 px, 1.415
	                // rounds to 1, scale 2, and 400 px stays above the limit.
	                scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	            }        		
        	}
            in.close();
            
        	BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        	bfOptions.inDither = false;                     //Disable Dithering mode
        	bfOptions.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
        	bfOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear
        	bfOptions.inTempStorage = new byte[16 * 1024];
        	bfOptions.inSampleSize = scale;
        	FileInputStream fs = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
            fs.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Decodes the cached file with the same subsampling rule as saveToSdCard; returns null when
	 * the file is missing or cannot be read.
	 */
	private Bitmap readFromSDCard(String fileName) {
		Bitmap bitmap = null;
		File file = new File(AppRoot.getImagesPath() + File.separator
				+ fileName + ".png");

		if (file.exists()) {
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false; // Disable Dithering mode
			bfOptions.inPurgeable = true; // Tell to gc that whether it needs
											// free memory, the Bitmap can be
											// cleared
			bfOptions.inInputShareable = true; // Which kind of reference will
												// be used to recover the Bitmap
												// data after being clear,
												// when it will be used in the
												// future
			bfOptions.inTempStorage = new byte[32 * 1024];

			FileInputStream fs;
			try {
				fs = new FileInputStream(file);
	            int scale = 1;
	        	if (IMAGE_MAX_SIZE > 0) {
		            BitmapFactory.Options o = new BitmapFactory.Options();
		            o.inJustDecodeBounds = true;
		            BitmapFactory.decodeFile(file.getPath(), o);
		            // power-of-two sample size bringing the larger side near IMAGE_MAX_SIZE
		            if ((o.outHeight > IMAGE_MAX_SIZE) || (o.outWidth > IMAGE_MAX_SIZE)) {
		                scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		            }        		
	        	}

	        	bfOptions.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
	            fs.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Static, so it keeps no reference to the task, only the target view.
	 */
	private static class ImageHandler extends Handler {
		private final ImageView mImage;

		public ImageHandler(ImageView holder) {
			mImage = holder;
		}

		@Override
		public void handleMessage(Message message) {
			mImage.setImageBitmap((Bitmap) message.obj);
		}
	}
}
