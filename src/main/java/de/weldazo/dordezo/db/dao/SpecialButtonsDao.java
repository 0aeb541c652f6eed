/*
 * Reads ad data from the advertisement database through AdvertisementDbAdapter. It returns
 * currently valid special menu buttons with their decoded images, the description and URL of a
 * content row, and the ids of short content rows. dumpContent writes a content blob to a file by
 * fetching it as hex text in chunks and turning each pair of hex digits back into a byte.
 */
package de.weldazo.dordezo.db.dao;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.weldazo.dordezo.models.SpecialMenuButton;
import de.weldazo.dordezo.models.SpecialVideo;

import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SpecialButtonsDao {

	/**
	 * A null sid reads the ADVERTISEMENT table. A sponsor id switches to ADVERTISEMENT_SID and
	 * adds a SPONSORID filter.
	 */
	public List<SpecialMenuButton> getValidSpecialMenuButtons(
			Integer sid) throws Exception {

		ArrayList<SpecialMenuButton> buttonList = new ArrayList<SpecialMenuButton>();

		String advertisementTableName;
		
		if(sid == null) {
			advertisementTableName = "ADVERTISEMENT";
		} else {
			advertisementTableName = "ADVERTISEMENT_SID";
		}
		
		
		// Keeps rows whose PLACEID lies between the two bound values inclusive, whose date range
		// includes today, and that have a matching ADIMAGE row. DISTINCT drops duplicate joined
		// rows.
		String sql = "SELECT DISTINCT a.ADID, a.IMAGEID, a.ADDISPLAYTIMESEC, a.PLACEID ,a.PLACE, a.TARGETURL, a.TARGETPRODUCTID, a.TARGETPRODUCTATC, a.TARGETPRODUCTCOMPANY, a.TARGETPRODUCTMOLECULE,b.IMAGE FROM " + advertisementTableName+ " a, ADIMAGE b WHERE a.PLACEID >= ? AND a.PLACEID <= ?"
		+ " AND date('now') BETWEEN a.ADDATEFROM "
		+ "AND a.ADDATETO  AND a.IMAGEID = b.IMAGEID "
		+ (sid != null ?  " AND a.SPONSORID = " + sid.toString() : "");
		
		// The bound values are 100 and 102, so place ids 100, 101 and 102 qualify.
		Cursor c = AdvertisementDbAdapter.getInstance().getDatabase().rawQuery(sql, new String[]{ "100", "102" });

		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				SpecialMenuButton menuButton = new SpecialMenuButton();
				menuButton.setButtonId(c.getInt(c.getColumnIndex("PLACEID")));
				menuButton.setAdid(c.getInt(c.getColumnIndex("ADID")));
				menuButton.setPlace(c.getString(c.getColumnIndex("PLACE")));
				menuButton.setTargetProductAtc(c.getString(c.getColumnIndex("TARGETPRODUCTATC")));
				menuButton.setTargetProductCompany(c.getInt(c.getColumnIndex("TARGETPRODUCTCOMPANY")));
				menuButton.setTargetProductId(c.getInt(c.getColumnIndex("TARGETPRODUCTID")));
				menuButton.setTargetProductMolecule(c.getInt(c.getColumnIndex("TARGETPRODUCTMOLECULE")));
				menuButton.setTargetUrl(c.getString(c.getColumnIndex("TARGETURL")));
				
				byte[] imageByteArray = c.getBlob(c.getColumnIndex("IMAGE"));
				// An empty or missing blob leaves the button without an image. A decode exception
				// is logged, and the button is still added.
				if(imageByteArray != null && imageByteArray.length > 0){
				try {
					menuButton.setImage(BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length));
				} catch (Exception e) {
					Log.e("GLAPP", "Special menu button image generation error", e);
				}
				}
				
				
				buttonList.add(menuButton);

			} while (c.moveToNext());
		}

		c.close();

		return buttonList;
	}
	

	/**
	 * With videocontent true, the CONTENT column is also read and stored as the URL; with false,
	 * only the description is read. Returns null when no row has this id.
	 */
	public SpecialVideo getContent(int contentid, boolean videocontent) throws Exception {
		String sql = "SELECT CONTENT,DESCRIPTION FROM ADCONTENT WHERE ID = ?";

		if(!videocontent)sql = "SELECT DESCRIPTION FROM ADCONTENT WHERE ID = ?";
		

		Cursor c = AdvertisementDbAdapter.getInstance().getDatabase().rawQuery(sql, new String[]{String.valueOf(contentid)});
		SpecialVideo video;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			video = new SpecialVideo();
			video.setId(contentid);
			video.setDescription(c.getString(c.getColumnIndex("DESCRIPTION")));
			if(videocontent)video.setUrl(c.getString(c.getColumnIndex("CONTENT")));
			c.close();
		} else {
			
			c.close();
		
			return null;
		}

		return video;
	}
	
	/**
	 * Megadott contentid-ju tartalmat fileba dump-olja, nyers byte-okkent.
	 * A base64 parameter nincs hasznalva.
	 * Ha force=true, akkor felulirja a fileba az esetleges korabbi filet.  
	 * @param contentid
	 * @param targetfile
	 * @param base64
	 * @throws Exception
	 */
	public void dumpContent(int contentid,File targetfile,boolean base64, boolean force) throws Exception {
		
		// An existing file is kept unless force is true, in which case it is removed before
		// rewriting.
		if(targetfile.exists()){
			if(!force)return;
			targetfile.delete();
		}
		
		// hex() gives two characters per byte, so CONTENTLENGTH is twice the byte count and always
		// even.
		String sql = "SELECT length(hex(CONTENT)) as CONTENTLENGTH FROM ADCONTENT WHERE ID = ?";
		
		Cursor c = AdvertisementDbAdapter.getInstance().getDatabase().rawQuery(sql, new String[]{String.valueOf(contentid)});
		
		
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			long contentlength = c.getLong(c.getColumnIndex("CONTENTLENGTH"));
			
			
			/* fileba dumpoljuk a tartalmat*/
			
			
			FileOutputStream fos = new FileOutputStream(targetfile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			
			
			
			/* 400k-s reszekben olvassuk ki a hex tartalmat */
			int chunksize = 1024*400;
			// substr positions start at 1. With a contentlength of 1000000, the chunks start at 1,
			// 409601 and 819201. The last chunk is cut to 1000000-819201+1 = 180800 characters,
			// then offset reaches 1000001 and the loop ends.
			int offset = 1;
			do {
				
				// The chunk size stays even and the offsets stay odd, so no hex pair is split
				// across chunks. With a contentlength of 0, the size becomes 0, nothing is written
				// and an empty file remains.
				if(offset + chunksize > contentlength){
					chunksize = (int)contentlength-offset+1;
				}
				
				
				Cursor sc = AdvertisementDbAdapter.getInstance().getDatabase().rawQuery("SELECT substr(hex(CONTENT),?,?) AS CONTENT FROM ADCONTENT WHERE ID = ?",
						new String[]{String.valueOf(offset),String.valueOf(chunksize),String.valueOf(contentid)});
				sc.moveToFirst();
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				String hexStr = new String(sc.getString(sc.getColumnIndex("CONTENT")));
				
				for(int i=0;i<hexStr.length();i+=2){
				
					// Each two-digit hex pair is parsed back into one byte value.
					baos.write(Integer.parseInt(hexStr.substring(i, i+2),16));
				
				}
				
				bos.write(baos.toByteArray());
				
				
				sc.close();
				
				offset+=chunksize;
			
			} while (offset <= contentlength);

			// Closing the buffered stream flushes it and also closes the underlying file stream.
			bos.close();
			
			
			
		}

		c.close();

	}
	
	/**
	 * Visszaadja az offline tartalmakat tartalmazo content-ek ID-jet.
	 * Az offline tartalom < 1000 char-os 
	 * @return
	 * @throws Exception
	 */
	public List<Integer> listContents() throws Exception{
		// length() counts characters for text and bytes for a blob. Only ids whose length is under
		// 1000 are returned.
		String sql = "SELECT ID,length(CONTENT) AS CONTENTLENGTH FROM ADCONTENT";
		Cursor c = AdvertisementDbAdapter.getInstance().getDatabase().rawQuery(sql, new String[]{});
		
		List<Integer> contentIds = new ArrayList<Integer>();
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				
				long contentlength = c.getLong(c.getColumnIndex("CONTENTLENGTH"));
				
				if(contentlength < 1000){
					contentIds.add(c.getInt(c.getColumnIndex("ID")));	
				}
				
				
			} while (c.moveToNext());
			
		}
		
		if (c != null) {
			c.close();
		}
		
		return contentIds;
	}
	
}
