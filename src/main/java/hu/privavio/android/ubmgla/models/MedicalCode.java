/*
 * Base for codes that have a name and an optional parent code, used by the filterable code
 * subclasses.
 */
package hu.privavio.android.ubmgla.models;

public abstract class MedicalCode extends GLData {
    /**
     * These initial values are always replaced by the constructor, so the two-argument form leaves
     * the parent code null.
     */
    private String mCode   = "";
    private String mName   = "";
    private String mParentCode = "";

    public MedicalCode(String pCode, String pName) {
        this(pCode, pName, null);
    }

    public MedicalCode(String pCode, String pName, String pParentCode) {
        this.mCode = pCode;
        this.mName = pName;
        this.mParentCode = pParentCode;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getParentCode() {
        return mParentCode;
    }

}
