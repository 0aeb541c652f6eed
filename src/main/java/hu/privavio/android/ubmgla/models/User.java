/*
 * Holds a user's account data and settings, and derives time-limited values from a cached XML
 * single sign-on response. setmSSOCache stores the response, pulls its mod_spc and sponsorid
 * values through getParameter and writes them to the preferences from AppDordeZo.getPrefs();
 * getModSpc and getSponsorId read them back from there. These getters, together with
 * getActivationCodes, isModuleSpcUpdate and getSponsorResponse, return a stored value only while
 * lastSsoDate, parsed by setLastSsoDate, lies within 14 days by day of year, and otherwise fall
 * back to 0, false, null or an empty string.
 */
package hu.privavio.android.ubmgla.models;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import hu.privavio.android.ubmgla.AppDordeZo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class User implements Serializable
{
	/**
	 * Version id Java serialization checks when reading back a stored User.
	 */
	private static final long serialVersionUID = 1L;

	private String mUserName;
	private String mPassword;
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mSSOCache;
	
	/**
	 * Returned by getActivationCodes only inside the 14-day window; the setter stores it
	 * regardless.
	 */
	private String activationCodes;
	/**
	 * Null until setLastSsoDate parses a value; while null, every SSO-derived getter returns its
	 * fallback.
	 */
	private Date lastSsoDate;
	
	private long mUserGroupId;
	private boolean mAdFree;
	// Stores if the user has accepted the licence agreement
	private boolean mLicenceAgreament;
	// Stores if user is logged in
	private boolean isLoggedIn;
	// Stores last login date
	private long mLastLogin;
	private long mSortimentId;
	private long mInsuranceId;
	// users Global Unique Id
	private String mGUID;
	private Gender mGender;
	
	//
	// setting values
	//
	private boolean isCompactList;
	private boolean isDruginfoUpdate;
	private boolean isDrugTextUpdate;
	private boolean isInsuranceCopmanyUpdate;
	/**
	 * Returned by isModuleSpcUpdate only inside the 14-day window and while an SSO cache is set.
	 */
	private boolean isModuleSpcUpdate;
	
	public String getmUserName()
	{
		return this.mUserName;
	}

	public String getmPassword()
	{
		return this.mPassword;
	}

	public String getmFirstName()
	{
		return this.mFirstName;
	}

	public String getmLastName()
	{
		return this.mLastName;
	}

	public String getmEmail()
	{
		return this.mEmail;
	}

	public String getmSSOCache()
	{
		return this.mSSOCache;
	}

	public long getmUserGroupId()
	{
		return this.mUserGroupId;
	}

	public boolean ismAdFree()
	{
		return this.mAdFree;
	}

	public boolean ismLicenceAgreament(){
		return this.mLicenceAgreament;
	}

	public boolean isLoggedIn(){
		return this.isLoggedIn;
	}

	public long getmLastLogin(){
		return this.mLastLogin;
	}

	public long getmSortimentId()
	{
		return this.mSortimentId;
	}

	public long getmInsuranceId(){
		return this.mInsuranceId;
	}

	public void setmUserName(String pUserName)
	{
		this.mUserName = pUserName;
	}

	public void setmPassword(String pPassword)
	{
		this.mPassword = pPassword;
	}

	public void setmFirstName(String pFirstName)
	{
		this.mFirstName = pFirstName;
	}

	public void setmLastName(String pLastName)
	{
		this.mLastName = pLastName;
	}

	public void setmEmail(String pEmail)
	{
		this.mEmail = pEmail;
	}

	/**
	 * Stores the SSO cache and saves its mod_spc and sponsorid values to the preferences.
	 * @param pSSOCache
	 */
	public void setmSSOCache(String pSSOCache)
	{
		this.mSSOCache = pSSOCache;
		// we read the promotional values from the user values
		int mod_spc = 0;
		if(lastSsoDate!=null && mSSOCache==null)
		{
		}
		// Example: a data child with key mod_spc and text 1 stores 1; text abc stores 0.
		String value = this.getParameter(pSSOCache, "mod_spc");
		if (value == null) {
			mod_spc = 0;
		} else {
			try {
				mod_spc = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				mod_spc = 0;
			}
		}

		if (lastSsoDate != null && mSSOCache == null) {
		}
		int sponsor_id = 0;
		value = this.getParameter(pSSOCache, "sponsorid");
		if (value == null) {
			sponsor_id = 0;
		} else {
			try {
				sponsor_id = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				sponsor_id = 0;
			}
		}
		SharedPreferences.Editor lEditor = AppDordeZo.getPrefs().edit();
		lEditor.putInt("hu.privavio.android.ubmgla.prefs.spc", mod_spc);
		lEditor.putInt("hu.privavio.android.ubmgla.prefs.sponsorid", sponsor_id);
		// commit writes synchronously, so getModSpc and getSponsorId see the new values once this
		// method returns.
		lEditor.commit();
	}

	public void setmUserGroupId(long pUserGroupId)
	{
		this.mUserGroupId = pUserGroupId;
	}

	public void setmAdFree(boolean pAdFree)
	{
		this.mAdFree = pAdFree;
	}

	public void setmLicenceAgreament(boolean pLicenceAgreament){
		this.mLicenceAgreament = pLicenceAgreament;
	}

	public void setLoggedIn(boolean pIsLoggedIn){
		this.isLoggedIn = pIsLoggedIn;
	}

	public void setmLastLogin(long pLastLogin){
		this.mLastLogin = pLastLogin;
	}

	public void setmSortimentId(long pSortimentId)
	{
		this.mSortimentId = pSortimentId;
	}

	public void setmInsuranceId(long pVersicherungId){
		this.mInsuranceId = pVersicherungId;
	}

	/**
	 * @return the gUID
	 */
	public String getGUID()
	{
		return mGUID;
	}
	
	/**
	 * @param gUID the gUID to set
	 */
	public void setGUID(String gUID)
	{
		mGUID = gUID;
	}
	
	public void setGender(String pValue)
	{
	}
	
	public String getmAddfree(){
		return null;
	}
	
	/**
	 * @return the mGender
	 */
	public Gender getmGender()
	{
		return mGender;
	}
	
	/**
	 * @param pGender the mGender to set
	 */
	public void setmGender(Gender pGender)
	{
		this.mGender = pGender;
	}

	public boolean isCompactList()
	{
		return isCompactList;
	}

	public void setCompactList(boolean isCompactList)
	{
		this.isCompactList = isCompactList;
	}

	public boolean isDruginfoUpdate()
	{
		return isDruginfoUpdate;
	}

	public void setDruginfoUpdate(boolean isDruginfoUpdate)
	{
		this.isDruginfoUpdate = isDruginfoUpdate;
	}

	public boolean isDrugTextUpdate()
	{
		return isDrugTextUpdate;
	}

	public void setDrugTextUpdate(boolean isDrugTextUpdate)
	{
		this.isDrugTextUpdate = isDrugTextUpdate;
	}
	
	public boolean isInsuranceCopmanyUpdate()
	{
		return isInsuranceCopmanyUpdate;
	}

	public void setInsuranceCopmanyUpdate(boolean isInsuranceCopmanyUpdate)
	{
		this.isInsuranceCopmanyUpdate = isInsuranceCopmanyUpdate;
	}
	
	public static enum Gender {
		MAN, WOMAN;
	}
	
	/**
	 * Reads the preference written by setmSSOCache rather than reparsing the cache; only
	 * lastSsoDate gates it, not mSSOCache.
	 */
	public int getSponsorId() {
		if (lastSsoDate == null) {
			return 0;
		}

		Calendar lastSsoCal = Calendar.getInstance();
		lastSsoCal.setTime(lastSsoDate);
		
		Calendar today = Calendar.getInstance();
		// Compares day-of-year numbers: last SSO on day 100 and today on day 110 gives 10, inside
		// the window; today on day 120 gives 20 and returns 0.
		int dayDifference = today.get(Calendar.DAY_OF_YEAR) - lastSsoCal.get(Calendar.DAY_OF_YEAR);
		
		if(Math.abs(dayDifference) <= 14) {
			return AppDordeZo.getPrefs().getInt("hu.privavio.android.ubmgla.prefs.sponsorid", 0);
		} else {
			return 0;
		}
	}
	
	/**
	 * Same gating as getSponsorId, reading the mod_spc preference instead.
	 */
	public int getModSpc() {
		if (lastSsoDate == null) {
			return 0;
		}
		
		Calendar lastSsoCal = Calendar.getInstance();
		lastSsoCal.setTime(lastSsoDate);
		
		Calendar today = Calendar.getInstance();
		int dayDifference = today.get(Calendar.DAY_OF_YEAR) - lastSsoCal.get(Calendar.DAY_OF_YEAR);
		
		if(Math.abs(dayDifference) <= 14) {
			return AppDordeZo.getPrefs().getInt("hu.privavio.android.ubmgla.prefs.spc", 0);
		} else {
			return 0;
		}
	}
	
	/**
	 * Needs both an SSO date and a cache; reformats the sponsor_responsetxt entry for display, and
	 * any failure yields an empty string.
	 */
	public String getSponsorResponse() {
		if(lastSsoDate==null || mSSOCache==null) {
			return "";
		}
		Calendar lastSsoCal = Calendar.getInstance();
		lastSsoCal.setTime(lastSsoDate);
		
		Calendar today = Calendar.getInstance();
		int dayDifference = today.get(Calendar.DAY_OF_YEAR) - lastSsoCal.get(Calendar.DAY_OF_YEAR);
		
		if (Math.abs(dayDifference) <= 14) {
			String value = this.getParameter(mSSOCache, "sponsor_responsetxt");
			if (value == null) {
				return "";
			}
			try {
				// Drops the last character; an empty value makes substring throw, which the catch
				// turns into an empty string.
				value = value.substring(0, value.length() - 1);
				// Turns the two-character sequence backslash-n into a real line break, then
				// collapses doubled breaks once.
				value = value.replace("\\n", "\n");
				value = value.replace("\n\n", "\n");
				// put the "Freigeschaltete" part on its own line
				if (value.indexOf("\nFreigeschaltete") < 0) {
					int positionStart = value.indexOf("Freigeschaltete");
					if (positionStart > 0) {
						value = value.replace("Freigeschaltete", "\nFreigeschaltete");
					}
					while (value.endsWith("\n")) {
						value = value.substring(0, value.length() - 1);
					}
				}
				return value;
			} catch (Exception e) {
				return "";
			}
		}
		return "";		
	}
	
	/**
	 * Searches the children of the first data element; each child that has attributes and content
	 * must carry a key attribute, compared case-insensitively with param_name, and the text of its
	 * first child is returned. Returns null when parsing yields no document, there is no data
	 * element or no key matches.
	 */
	private String getParameter(String data, String param_name) {
		Document doc = AppDordeZo.getDomElement(data);
		if (doc == null) return null;
		NodeList nl = doc.getElementsByTagName("data");

		if (nl != null && nl.getLength() > 0) {
			Node root = nl.item(0);
			NodeList remoteLoginData = root.getChildNodes();

			for (int i=0; i < remoteLoginData.getLength(); i++) {
				Node n = remoteLoginData.item(i);
				String key, value;

				// attributes
				NamedNodeMap nmn = n.getAttributes();
				// Text and other non-element nodes have no attributes and are skipped here.
				if (nmn == null) continue;
				// Entries without content are skipped, so an empty entry counts as missing.
				if (n.getChildNodes() == null || n.getChildNodes().getLength() <= 0) continue;

				key = nmn.getNamedItem("key").getNodeValue();
				value = n.getChildNodes().item(0).getTextContent();

				if (key.equalsIgnoreCase(param_name)) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Needs both an SSO date and a cache, then the 14-day day-of-year window.
	 */
	public boolean isModuleSpcUpdate() {
		if(lastSsoDate==null || mSSOCache==null) {
			return false;
		}
		Calendar lastSsoCal = Calendar.getInstance();
		lastSsoCal.setTime(lastSsoDate);

		Calendar today = Calendar.getInstance();
		int dayDifference = today.get(Calendar.DAY_OF_YEAR) - lastSsoCal.get(Calendar.DAY_OF_YEAR);

		if (Math.abs(dayDifference) <= 14) {
			return isModuleSpcUpdate;
		} else {
			return false;
		}
	}

	public void setModuleSpcUpdate(boolean isModuleSpcUpdate) {
		this.isModuleSpcUpdate = isModuleSpcUpdate;
	}

	/**
	 * Same gating as isModuleSpcUpdate, with null as the fallback.
	 */
	public String getActivationCodes() {
		if(lastSsoDate==null || mSSOCache==null) {
			return null;
		}
		Calendar lastSsoCal = Calendar.getInstance();
		lastSsoCal.setTime(lastSsoDate);

		Calendar today = Calendar.getInstance();
		int dayDifference = today.get(Calendar.DAY_OF_YEAR) - lastSsoCal.get(Calendar.DAY_OF_YEAR);

		if (Math.abs(dayDifference) <= 14) {
			return activationCodes;
		} else {
			return null;
		}
	}

	public void setActivationCodes(String activationCodes) {
		this.activationCodes = activationCodes;
	}

	public Date getLastSsoDate() {
		return lastSsoDate;
	}

	/**
	 * Expects the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone; text that fails
	 * to parse, or null, leaves the previous date unchanged.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setLastSsoDate(String lastSsoDate) {
		try {
			this.lastSsoDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastSsoDate);
		} catch (ParseException e) {} catch (NullPointerException e){}
	}
}
