/*
 * Loads an advertisement image from the database on a background thread and stores the decoded
 * bitmap on the Advertisement. The holder's ImageView is updated only when its id text still
 * matches the ad's image id, which keeps a reused row from showing another ad's image.
 */
package hu.privavio.android.ubmgla.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;
import hu.privavio.android.ubmgla.models.Advertisement;

public class FetchImageFromDb extends AsyncTask<Void, Void, Bitmap> {

	private View holder;
	private Advertisement ad;
	
	public FetchImageFromDb(View holder, Advertisement ad) {
		this.holder = holder;
		this.ad = ad;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		byte[] image;
		Bitmap result = null;
		
		// While the advertisement database is locked, nothing is read and the result stays null,
		// so nothing is shown or stored.
		if(!AdvertisementDbAdapter.isLocked()) {			
			image = AdvertisementDbAdapter.getInstance().fetchAdvertisementImage(ad.getImageid());
			result = BitmapFactory.decodeByteArray(image, 0, image.length);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {

		TextView adidTextView = (TextView) holder.findViewById(R.id.ad_image_id);
		// The ad_image_id text must parse as an integer, or parseInt throws.
		int adId = Integer.parseInt(adidTextView.getText().toString());
		
		if(result != null && adId == ad.getImageid()) {

			ImageView mImage = (ImageView) holder.findViewById(R.id.advertisement);
			ImageHandler mHandler = new ImageHandler(mImage);
			// handleMessage ignores the what value 1 and sets whatever bitmap is in obj.
			Message message = mHandler.obtainMessage(1, result);
			mHandler.sendMessage(message);
			
			ad.setImage(result);
		} else if (result != null) {
			//we also save the the image in the advertisement object, for future use
			ad.setImage(result);
		}
		
	}
	

	private static class ImageHandler extends Handler {
		
		private final ImageView mImage;
		
		public ImageHandler(ImageView image) {
			mImage = image;
		}
		
		@Override
        public void handleMessage(Message msg) {
			mImage.setImageBitmap((Bitmap) msg.obj);
        }
    }
}
