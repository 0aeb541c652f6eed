package hu.privavio.android.ubmgla.models;

/**
 * A keyword with a code, name and source fixed at construction, plus a has-product flag that
 * starts false and can be changed.
 */
public class Keyword {
	
	private String mCode;
	private String mName;
	private String mSource;
	private boolean hasProduct;

	public Keyword(String code, String name, String source)
	{
		this.mCode = code;
		this.mName = name;
		this.mSource = source;
	}
	
	public String getmCode() {
		return mCode;
	}
	public String getmName() {
		return mName;
	}
	public String getmSource() {
		return mSource;
	}
	public boolean isHasProduct() {
		return hasProduct;
	}
	public void setHasProduct(boolean hasProduct) {
		this.hasProduct = hasProduct;
	}

}
