package hu.privavio.android.ubmgla.models;

/**
 * Mutable pairing of a product id with its product name and company name; unset fields read as 0
 * or null.
 */
public class CompanyProductInfo {
    /**
     * Set only through setmProductId, since the class has no constructor with arguments.
     */
    private int     mProductId;
    private String  mCompanyName;
    private String  mProductName;

    public int getmProductId() {
        return mProductId;
    }
    public void setmProductId(int mProductId) {
        this.mProductId = mProductId;
    }
    public String getmCompanyName() {
        return mCompanyName;
    }
    public void setmCompanyName(String mCompanyName) {
        this.mCompanyName = mCompanyName;
    }
    public String getmProductName() {
        return mProductName;
    }
    public void setmProductName(String mProductName) {
        this.mProductName = mProductName;
    }

}
