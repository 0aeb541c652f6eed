/*
 * Record of an id, a name and a count, all set once by the constructor and only read afterwards.
 */
package hu.privavio.android.ubmgla.models;

public class SortimentData
{
	private int mId;
	private String mName;
	private int mCount;
	
	public SortimentData(int pId, String pName, int pCount)
	{
		this.mId = pId;
		this.mName = pName;
		this.mCount = pCount;
	}
	
	public int getmId()
	{
		return this.mId;
	}
	public String getmName()
	{
		return this.mName;
	}
	
	public int getmCount()
	{
		return this.mCount;
	}
}
