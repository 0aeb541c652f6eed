/*
 * Mutable holder for one advertisement: its ids, a display time, a placement string, the decoded
 * image and the fields describing what it points to. Every field is set through its setter, since
 * the class has no constructor with arguments.
 */
package hu.privavio.android.ubmgla.models;

import android.graphics.Bitmap;

public class Advertisement {

    private int adid;
    private int imageid;
    private int addisplaytimesec;
    private String place;
    /**
     * The image is held in memory and stays null until setImage is called.
     */
    private Bitmap image;

    /**
     * Target fields are independent: any int target left unset reads as 0 and any String target as
     * null, so 0 is what an unset id looks like to callers.
     */
    private String targeturl;
    private int targetproductid;
    private String targetproductatc;
    private int targetproductmolecule;
    private int targetproductcompany;

    public int getAdid() {
        return adid;
    }
    public void setAdid(int adid) {
        this.adid = adid;
    }
    public int getImageid() {
        return imageid;
    }
    public void setImageid(int imageid) {
        this.imageid = imageid;
    }
    public int getAddisplaytimesec() {
        return addisplaytimesec;
    }
    public void setAddisplaytimesec(int addisplaytimesec) {
        this.addisplaytimesec = addisplaytimesec;
    }
    public String getPlace() {
        return place;
    }
    public void setPlace(String place) {
        this.place = place;
    }
    public void setImage(Bitmap image) {
        this.image = image;
    }
    public Bitmap getImage() {
        return image;
    }
    public String getTargeturl() {
        return targeturl;
    }
    public void setTargeturl(String targeturl) {
        this.targeturl = targeturl;
    }
    public int getTargetproductid() {
        return targetproductid;
    }
    public void setTargetproductid(int targetproductid) {
        this.targetproductid = targetproductid;
    }
    public String getTargetproductatc() {
        return targetproductatc;
    }
    public void setTargetproductatc(String targetproductatc) {
        this.targetproductatc = targetproductatc;
    }
    public int getTargetproductcompany() {
        return targetproductcompany;
    }
    public void setTargetproductcompany(int targetproductcompany) {
        this.targetproductcompany = targetproductcompany;
    }
    public int getTargetproductmolecule() {
        return targetproductmolecule;
    }
    public void setTargetproductmolecule(int targetproductmolecule) {
        this.targetproductmolecule = targetproductmolecule;
    }

}
