/*
 * Describes a remote database file: the file name given at construction, plus a date, a URL and a
 * version number set afterwards. Until those setters run, the date and URL are null and the
 * version is 0.
 */
package hu.privavio.android.ubmgla.models;

import java.util.Date;

public class RemoteDbData
{
	private String mFilenameWithExt;
	private Date mDate;
	private String mURL;
	private int mRemoteVersion;

	public RemoteDbData(String pFilenameWithExt)
	{
		this.mFilenameWithExt = pFilenameWithExt;
	}

	public String getmFilenameWithExt()
	{
		return this.mFilenameWithExt;
	}

	public Date getmDate()
	{
		return this.mDate;
	}

	public String getmURL()
	{
		return this.mURL;
	}

	public void setmFilenameWithExt(String pFilenameWithExt)
	{
		this.mFilenameWithExt = pFilenameWithExt;
	}

	public void setmDate(Date pDate)
	{
		this.mDate = pDate;
	}

	public void setmURL(String pURL)
	{
		this.mURL = pURL;
	}

	public void setRemoteVersion(int pVersion)
	{
		this.mRemoteVersion = pVersion;
	}
	
	public int getmRemoteVersion()
	{
		return this.mRemoteVersion;
	}
}
