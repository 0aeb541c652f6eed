package hu.privavio.android.ubmgla.models;

/**
 * Insurance group with a code, a name and a numeric id; code and name can be replaced later, while
 * the id is set only in the constructor.
 */
public class InsuranceGroup {

	private String mCode;
	private String mName;
	private int mId;

	public InsuranceGroup(String code, String name, int id) 
	{
		this.mCode = code;
		this.mName = name;
		this.mId = id;
	}


	public String getmCode() {
		return mCode;
	}

	public String getmName() {
		return mName;
	}

	public int getmId() {
		return mId;
	}

	public void setmCode(String code) 
	{
		this.mCode = code;
	}

	public void setmName(String name) {
		this.mName = name;
	}

}
