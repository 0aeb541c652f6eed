package hu.privavio.android.ubmgla.models;

import android.graphics.Bitmap;

/**
 * Manufacturer contact details and logo. The seven-argument constructor delegates to the full one
 * with a null logo, and the name-only one leaves the id 0 and every other field null. Only the
 * logo, website and id can be changed afterwards.
 */
public class ManufacturerInfo 
{

	
	private int mId;
	private String mName;
	private String mAddress;
	private String mPhone;
	private String mFax;
	private String mEmail;
	private String mWebsite;
	private Bitmap mLogo;
	
	public ManufacturerInfo(String name) {
		this.mName = name;
	}
	
	public ManufacturerInfo(int id, String name, String address, String phone, String fax, String email, String website) {
		this(id,name,address,phone,fax,email,website,null);
	}
	
	public ManufacturerInfo(int id, String name, String address, String phone, String fax, String email, String website, Bitmap logo) 
	{
		this.mId = id;
		this.mName = name;
		this.mAddress = address;
		this.mPhone = phone;
		this.mFax = fax;
		this.mEmail = email;
		this.mWebsite = website;
		this.mLogo = logo;
	}
	
	public int getmId() {
		return mId;
	}

	public String getmName() {
		return mName;
	}

	public String getmAddress() {
		return mAddress;
	}

	public String getmPhone() {
		return mPhone;
	}

	public String getmFax() {
		return mFax;
	}

	public String getmEmail() {
		return mEmail;
	}

	public String getmWebsite() {
		return mWebsite;
	}
	public Bitmap getmLogo() {
		return mLogo;
	}
	/**
	 * Lets a logo be attached after the record was built, for example after the seven-argument
	 * constructor left it null.
	 */
	public void setLogo(Bitmap logo) {
		this.mLogo = logo;
	}
	public void setWebsite(String mWebsite) {
		this.mWebsite = mWebsite;
	}
	public void setId(int id) {
		this.mId = id;
		
	}

}
