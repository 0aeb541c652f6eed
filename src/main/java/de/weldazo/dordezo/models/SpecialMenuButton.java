/*
 * Holds a special menu button's image together with its ad targeting fields: target URL, product
 * id, ATC code, company, molecule and place. From these it builds an Advertisement on first
 * request, so the rest of the app can treat the button like any other advertisement.
 */
package de.weldazo.dordezo.models;

import android.graphics.Bitmap;

import hu.privavio.android.ubmgla.models.Advertisement;

public class SpecialMenuButton {
	private int buttonId;
	private int adid;
	private Bitmap image;
	private String targetUrl;
	private int targetProductId;
	private String targetProductAtc;
	private int targetProductCompany;
	private int targetProductMolecule;
	private String place;
	private Advertisement advertisement;
	
	public int getButtonId() {
		return buttonId;
	}
	public void setButtonId(int buttonId) {
		this.buttonId = buttonId;
	}
	public int getAdid() {
		return adid;
	}
	public void setAdid(int adid) {
		this.adid = adid;
	}
	public Bitmap getImage() {
		return image;
	}
	public void setImage(Bitmap image) {
		this.image = image;
	}
	public String getTargetUrl() {
		return targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	public int getTargetProductId() {
		return targetProductId;
	}
	public void setTargetProductId(int targetProductId) {
		this.targetProductId = targetProductId;
	}
	public String getTargetProductAtc() {
		return targetProductAtc;
	}
	public void setTargetProductAtc(String targetProductAtc) {
		this.targetProductAtc = targetProductAtc;
	}
	public int getTargetProductCompany() {
		return targetProductCompany;
	}
	public void setTargetProductCompany(int targetProductCompany) {
		this.targetProductCompany = targetProductCompany;
	}
	public int getTargetProductMolecule() {
		return targetProductMolecule;
	}
	public void setTargetProductMolecule(int targetProductMolecule) {
		this.targetProductMolecule = targetProductMolecule;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	

	/**
	 * Builds the Advertisement only on the first call and returns that same object afterwards.
	 * Setters called after the first call do not change it, and the image is not copied into it.
	 */
	public Advertisement getAdvertisement(){
		if(advertisement!=null)
			return advertisement;
		advertisement = new Advertisement();
		advertisement.setAdid(adid);
		advertisement.setTargetproductatc(targetProductAtc);
		advertisement.setTargetproductcompany(targetProductCompany);
		advertisement.setTargetproductid(targetProductId);
		advertisement.setTargetproductmolecule(targetProductMolecule);
		advertisement.setTargeturl(targetUrl);
		advertisement.setPlace(place);
		return advertisement;
	}
	
}
