/*
 * Reads drug product data from up to three read-only SQLite databases and builds
 * ProductInformation and PackageInfo objects from it. It also passes favorite changes to the user
 * database on a background thread. One shared instance opens the databases once. The database
 * handles are static fields, so every caller and every reopen uses the same connections. fetchData
 * queries the product database, then the text database, then the SPC database for users with that
 * module. close releases the handles and clears the instance, so the next getInstance opens
 * everything again.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.ATCCode;
import hu.privavio.android.ubmgla.models.ICD10Code;
import hu.privavio.android.ubmgla.models.Icon;
import hu.privavio.android.ubmgla.models.ItemInfo;
import hu.privavio.android.ubmgla.models.ManufacturerInfo;
import hu.privavio.android.ubmgla.models.Molecule;
import hu.privavio.android.ubmgla.models.PackageInfo;
import hu.privavio.android.ubmgla.models.ProductInformation;
import hu.privavio.android.ubmgla.models.TextInfo;
import hu.privavio.android.utils.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Built only through getInstance, whose private constructor opens the databases at once. The
 * external storage path and a non-null current user from UserDbAdapter must therefore be available
 * before the first call.
 */
public class DrugInformationDbAdapter extends DbAdapter {
	
	// Table and Column definitions
	private static final String COL_PRODUCT_ID = "PRODUCTID";
	/**
	 * These are lookup names for Cursor.getColumnIndex and must match the column names or aliases
	 * the queries below produce. An unmatched name gives index -1, and reading that index throws.
	 */
	private static final String COL_PRODUCT_NAME = "PRODUCTNAME";
	private static final String COL_PRODUCT_PHARMACEUTICALFORM = "PHARMACEUTICALFORM";
	private static final String COL_ATC_CODE = "ATCCODE";
	private static final String COL_ATC_NAME = "ATCCODENAME";
	private static final String COL_ICD_CODE = "ICD10CODE";
	private static final String COL_ICD_NAME = "ICD10CODENAME";
	private static final String COL_ICON_DATA = "ICONPICTURE";
	private static final String COL_ICON_TITLE = "ICONONCLICKTEXT";
	private static final String COL_MOLECULE_ID = "MOLECULEID";
	private static final String COL_MOLECULE_NAME = "MOLECULENAME";
	private static final String COL_MOLECULE_TYPE_ID = "PRODUCTMOLTYPEID";
	private static final String COL_MOLECULE_TYPE_NAME = "MOLECULETYPENAME";
	private static final String COL_PACKAGE_PZN = "PZN";
	private static final String COL_PACKAGE_NAME = "PACKAGENAME";
	private static final String COL_PACKAGE_DTR = "DifferenceToReference";
	private static final String COL_PACKAGE_SALESSTATUS = "SALESSTATUS";
	private static final String COL_PACKAGE_FIXEDPRICE = "FIXEDPRICE";
	private static final String COL_PACKAGE_PHARMACYPRICE = "PHARMACYPRICE";
	private static final String COL_PACKAGE_PATIENTPAYMENT = "PATIENTPAYMENT";
	private static final String COL_PACKAGE_PCINDEX = "PCINDEX";
	private static final String COL_PACKAGE_RECOMMENDEDPRICE = "RECOMMENDEDPRICE";
	private static final String COL_COMPANY_ID = "COMPANYID";
	private static final String COL_COMPANY_NAME = "COMPANYNAME";
	/**
	 * Holds the same name as COL_COMPANY_NAME. The package reads use this one and the manufacturer
	 * read uses the other.
	 */
	private static final String COL_COMPANYNAME = "COMPANYNAME";
	private static final String COL_TEXT_TYPE_NAME = "TEXTTYPENAME";
	private static final String COL_TEXT = "TEXT";
	private static final String COL_COMPANY_ADDRESS = "COMPANYADDRESS";
	private static final String COL_COMPANY_PHONE = "COMPANYPHONE";
	private static final String COL_COMPANY_FAX = "COMPANYFAX";
	private static final String COL_COMPANY_EMAIL = "COMPANYEMAIL";
	private static final String COL_COMPANY_WEBSITE = "COMPANYWEBSITE";
	private static final String COL_COMPANY_LOGO = "COMPANYLOGO";

    // Database Helper
	private static GlDbHelper mDrugInfoDbHelper;
    /**
     * These handles are shared by all instances and are set in open. The SPC pair stays null
     * unless the SPC module was enabled when open ran.
     */
    private static SQLiteDatabase mDrugInfoDb;
	private static GlDbHelper mDrugTextDbHelper;
    private static SQLiteDatabase mDrugTextDb;
    private static GlDbHelper mSpcDbHelper;
    private static SQLiteDatabase mSpcDb;

    // Singleton instance
    private static DrugInformationDbAdapter sInstance;
    
    /**
     * Get an instance of the DrugInformationDbAdapter
     * @param ctx - Context
     * @return DrugInformationDbAdapter
     */
    public static synchronized DrugInformationDbAdapter getInstance(Context ctx) {
    	// Creates the adapter lazily. While an instance exists, the Context of later calls is
    	// ignored. The method is synchronized so that two threads cannot both construct the
    	// adapter and open the databases twice.
    	if (sInstance == null) {
    		sInstance = new DrugInformationDbAdapter(ctx);
    	}
    	return sInstance;
    }

    private DrugInformationDbAdapter(Context ctx) {
		super(ctx);
		// Opening in the constructor guarantees that any instance returned by getInstance already
		// has readable handles.
		open();
	}

	@Override
	protected DrugInformationDbAdapter open() throws SQLException {
		mDrugInfoDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_DRUG_INFORMATION, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mDrugInfoDb = mDrugInfoDbHelper.getReadableDatabase();
		
		mDrugTextDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_DRUG_TEXT_INFORMATION, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mDrugTextDb = mDrugTextDbHelper.getReadableDatabase();
		
		// The SPC database is opened only if the current user's getModSpc() is 1 at open time. If
		// the module is switched on later, mSpcDb stays null until fetchData reopens.
		if ( UserDbAdapter.getCurrentUser().getModSpc() == 1) {
			mSpcDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_MODULESPC, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
			mSpcDb = mSpcDbHelper.getReadableDatabase();
		}
		
		return this;
	}
	/**
	 * The sInstance guard makes a second call a no-op. The SPC pair is closed only when its helper
	 * was created. Clearing sInstance makes the next getInstance build a new adapter and call open
	 * again.
	 */
	public static void close() {
		if (null != sInstance) {
    		mDrugInfoDb.close();
    		mDrugInfoDbHelper.close();
    		
    		mDrugTextDb.close();
    		mDrugTextDbHelper.close();
    		
    		if (mSpcDbHelper != null) {
    			mSpcDb.close();
    			mSpcDbHelper.close();
    		}
    		
    		sInstance = null;
    	}
	}

	/*
	 * Data
	 * **********************************************************************************************
	 */
	/**
	 * Fetch the data for the given productId
	 * @param pProductId - Product id for which we want the data
	 * @return ProductInformation - All product data
	 */
	public ProductInformation fetchData(int pProductId) {
		
		// Each section below fills this object in place. A section whose query returns no rows
		// leaves that part at its default, and the remaining sections still run.
		ProductInformation prodInfo = new ProductInformation(pProductId);
		
		// Get the basic product info
		String query = "SELECT PRODUCT.PRODUCTNAME, PRODUCT.PHARMACEUTICALFORM, PRODUCT.HOUSELIST FROM PRODUCT WHERE ProductID = ?";
		// The product id is bound as a string parameter rather than concatenated into the SQL.
		Cursor cursor = mDrugInfoDb.rawQuery(query, new String[] { pProductId+"" });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			prodInfo.setProdNameInfo(
					cursor.getString(cursor.getColumnIndex(COL_PRODUCT_NAME)), 
					cursor.getString(cursor.getColumnIndex(COL_PRODUCT_PHARMACEUTICALFORM)));
			
			// A HOUSELIST value of 1 marks the product as favorited. Any other value means it is
			// not.
			prodInfo.setProductIsFavorited(cursor.getInt(cursor.getColumnIndex("HOUSELIST")) == 1);
		}
		cursor.close();
		
		// Get the ATCCodes
		query = "SELECT A.ATCCode, A.ATCCodeName FROM Product AS P INNER JOIN ProductATC AS PA ON P.ProductID = PA.ProductID INNER JOIN ATCCode AS A ON PA.ATCCode = A.ATCCode WHERE P.ProductID = ? ORDER BY A.ATCCodeSort";
		// Codes are appended in ATCCodeSort order, so the list order follows that sort column.
		cursor = mDrugInfoDb.rawQuery(query, new String[] { pProductId+"" });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				prodInfo.addATCCode(new ATCCode(
						cursor.getString(cursor.getColumnIndex(COL_ATC_CODE)), 
						cursor.getString(cursor.getColumnIndex(COL_ATC_NAME))));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Get the ICDCodes
		query = "SELECT I.ICD10Code, I.ICD10CodeName FROM Product AS P INNER JOIN ProductICD10 AS PI ON P.ProductID = PI.ProductID INNER JOIN ICD10Code AS I ON PI.CODE = I.ICD10Code WHERE P.ProductID = ? ORDER BY I.ICD10CODESORT";
		cursor = mDrugInfoDb.rawQuery(query, new String[] { pProductId+"" });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				prodInfo.addICD10Code(new ICD10Code(
						cursor.getString(cursor.getColumnIndex(COL_ICD_CODE)), 
						cursor.getString(cursor.getColumnIndex(COL_ICD_NAME))));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Get the Icons
		query = "SELECT I.IconPicture, I.IconOnClickText FROM Product AS P INNER JOIN ProductIcon AS PI ON P.ProductID = PI.ProductID INNER JOIN Icon AS I ON PI.IconID = I.IconID WHERE P.ProductID = ? ORDER BY I.IconSort";
		cursor = mDrugInfoDb.rawQuery(query, new String[] { pProductId+"" });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				
				Bitmap bitmap = null;
				// A null picture column gives the Icon a null bitmap. BitmapFactory also returns
				// null when the bytes cannot be decoded.
				if (!cursor.isNull(cursor.getColumnIndex(COL_ICON_DATA))) {
					bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(COL_ICON_DATA))));
				}
				
				prodInfo.addIcon(new Icon(
						cursor.getString(cursor.getColumnIndex(COL_ICON_TITLE)),
						bitmap));
			
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Get the Molecules
		query = "SELECT M.MoleculeID, M.MoleculeName, PM.ProductMolTypeID, MT.MoleculeTypeName, PM.MoleculeMass, PM.Unit FROM Product AS P INNER JOIN ProductMolecule AS PM ON P.ProductID = PM.ProductID INNER JOIN Molecule AS M ON PM.MoleculeID = M.MoleculeID INNER JOIN MoleculeType AS MT ON PM.Productmoltypeid = MT.MoleculeTypeID WHERE P.ProductID = ? ORDER BY MT.MoleculeTypeSort, M.MoleculeSort";
		cursor = mDrugInfoDb.rawQuery(query, new String[] { pProductId+"" });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				// The molecule type name comes from MoleculeType, joined on ProductMolTypeID. Rows
				// arrive ordered by type sort, then by molecule sort.
				prodInfo.addMolecule(new Molecule(
						cursor.getInt(cursor.getColumnIndex(COL_MOLECULE_ID)),
						cursor.getString(cursor.getColumnIndex(COL_MOLECULE_NAME)),
						cursor.getInt(cursor.getColumnIndex(COL_MOLECULE_TYPE_ID)), 
						cursor.getString(cursor.getColumnIndex(COL_MOLECULE_TYPE_NAME)), 
						cursor.getInt(cursor.getColumnIndex("MOLECULEMASS")), 
						cursor.getString(cursor.getColumnIndex("UNIT"))));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Get the Packages
		query = "SELECT P.ProductID, P.ProductName, C.CompanyName, PCK.PackageName, PCK.SALESSTATUS, PCK.PZN, PCK.RECOMMENDEDPRICE, PCK.FIXEDPRICE, PCK.PHARMACYPRICE, PCK.PATIENTPAYMENT, PCK.PCINDEX, PCK.PHARMACYPRICE - PCK.FIXEDPRICE AS DifferenceToReference FROM Package AS PCK INNER JOIN Product AS P ON PCK.ProductID = P.ProductID  INNER JOIN CompanyProduct AS PC ON P.ProductID = PC.ProductID INNER JOIN Company AS C ON PC.CompanyID = C.CompanyID WHERE P.ProductID = ? AND PC.TYPE = 1 ORDER BY PCK.PackageSort";
		// Only companies linked with TYPE = 1 are joined, and a package repeats once for each such
		// company. DifferenceToReference is computed in SQL as pharmacy price minus fixed price.
		// For example, 1200 minus 1000 gives 200.
		cursor = mDrugInfoDb.rawQuery(query, new String[] { pProductId+"" });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				prodInfo.addPackage(new PackageInfo(
						cursor.getInt(cursor.getColumnIndex(COL_PRODUCT_ID)),
						cursor.getString(cursor.getColumnIndex(COL_PRODUCT_NAME)),
						cursor.getString(cursor.getColumnIndex(COL_COMPANYNAME)),
						cursor.getString(cursor.getColumnIndex(COL_PACKAGE_NAME)),
						cursor.getInt(cursor.getColumnIndex(COL_PACKAGE_SALESSTATUS)),
						cursor.getInt(cursor.getColumnIndex(COL_PACKAGE_PZN)),
						cursor.getFloat(cursor.getColumnIndex(COL_PACKAGE_FIXEDPRICE)),
						cursor.getFloat(cursor.getColumnIndex(COL_PACKAGE_PHARMACYPRICE)),
						cursor.getFloat(cursor.getColumnIndex(COL_PACKAGE_PATIENTPAYMENT)),
						cursor.getFloat(cursor.getColumnIndex(COL_PACKAGE_PCINDEX)),
						cursor.getFloat(cursor.getColumnIndex(COL_PACKAGE_DTR)),
						cursor.getFloat(cursor.getColumnIndex(COL_PACKAGE_RECOMMENDEDPRICE))
						));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Get the manufacturer info
		query = "SELECT C.CompanyID, C.CompanyName, C.CompanyAddress, C.CompanyPhone, C.CompanyFax, C.CompanyEmail, C.CompanyWebsite, C.CompanyLogo FROM Company AS C INNER JOIN CompanyProduct AS PC ON C.CompanyID = PC.CompanyID WHERE PC.TYPE = 1 AND PC.ProductID = ?";
		cursor = mDrugInfoDb.rawQuery(query, new String[] { pProductId+"" });
		// If several TYPE 1 companies match, only the first row becomes the manufacturer.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			ManufacturerInfo mi = new ManufacturerInfo(
					cursor.getInt(cursor.getColumnIndex(COL_COMPANY_ID)),
					cursor.getString(cursor.getColumnIndex(COL_COMPANY_NAME)),
					cursor.getString(cursor.getColumnIndex(COL_COMPANY_ADDRESS)),
					cursor.getString(cursor.getColumnIndex(COL_COMPANY_PHONE)),
					cursor.getString(cursor.getColumnIndex(COL_COMPANY_FAX)),
					cursor.getString(cursor.getColumnIndex(COL_COMPANY_EMAIL)),
					cursor.getString(cursor.getColumnIndex(COL_COMPANY_WEBSITE)));
			
			// The logo is decoded only when the column is not null. Otherwise the ManufacturerInfo
			// keeps no logo.
			if (!cursor.isNull(cursor.getColumnIndex(COL_COMPANY_LOGO))) {
				Bitmap rawIconData = BitmapFactory.decodeStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(COL_COMPANY_LOGO))));
				mi.setLogo(rawIconData);
			}
			
			prodInfo.setManufacturer(mi);
		}
		cursor.close();
		
		// Get the Texts
		query = "SELECT \tT.Text, TT.TextTypeName FROM \tProductText AS PT \tINNER JOIN TextType AS TT ON T.TextTypeID = TT.TextTypeID \tINNER JOIN Text AS T ON PT.TextID = T.TextID WHERE \tPT.ProductID = ? ORDER BY \tTT.TextTypeSort";
		// Texts come from the separate text database, ordered by TextTypeSort.
		cursor = mDrugTextDb.rawQuery(query, new String[] { pProductId+"" });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				prodInfo.addTextInfo(new TextInfo(
						cursor.getString(cursor.getColumnIndex(COL_TEXT_TYPE_NAME)),
						cursor.getString(cursor.getColumnIndex(COL_TEXT))
					));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Get the SPC
		if ( UserDbAdapter.getCurrentUser().getModSpc() == 1 && AppDordeZo.isSpcDatabaseExsists()) {
			try {
			
				// The SPC database was not opened, for example because the module was off when the
				// adapter was created. close plus getInstance reruns open on a new adapter.
				// Because the handles are static, this sets the mSpcDb used below, even though
				// this object is no longer sInstance.
				if (null == mSpcDb) {
					close();
					DrugInformationDbAdapter.getInstance(mCtx);
				}
				
				// Only the text length is fetched here, so the size is known before the text is
				// read in pieces.
				query = "SELECT\tlength(T.Text) AS text_length, TT.TextTypeName, T.TextID FROM spc_producttext AS PT \tINNER JOIN spc_texttype AS TT ON T.TextTypeID = TT.TextTypeID \tINNER JOIN spc_text AS T ON PT.TextID = T.TextID  WHERE PT.ProductID = ?  ORDER BY TT.TextTypeSort";
				cursor = mSpcDb.rawQuery(query, new String[] { pProductId+"" });
				String longText = "";
				String textTypeName = "";
				try {
					if (cursor.getCount() > 0) {
	
						cursor.moveToFirst();
						// The type name is taken from the first row only. The pieces from every
						// row are joined into one string.
						textTypeName = cursor.getString(cursor.getColumnIndex(COL_TEXT_TYPE_NAME));
						do {
							long length = cursor.getLong(cursor.getColumnIndex("text_length"));
							// Reads the SPC text in pieces instead of one row holding the whole
							// text, so no single fetched value has to be the full text. The loop
							// body always runs at least once. For a text 2,500,000 characters long
							// it runs with s = 1,000,000, 2,000,000 and 3,000,000, each piece
							// ending at character s, and stops once s reaches 4,000,000.
							int s = 1000000;
							
							do
							{
								// Read the SPC text piece by piece
								query = "SELECT\tsubstr(T.Text,"+(s-999999)+",1000000) AS sub_text FROM spc_producttext AS PT \tINNER JOIN spc_text AS T ON PT.TextID = T.TextID  WHERE PT.ProductID = ? AND T.TextID = ? ";
								// TEXTID picks the text row from the outer cursor, and the
								// ProductID condition keeps it tied to this product.
								Cursor longTextCursor = mSpcDb.rawQuery(query, new String[] { pProductId+"", cursor.getString(cursor.getColumnIndex("TEXTID")) });
								longTextCursor.moveToFirst();
								longText += longTextCursor.getString(0);
								
								s = s + 1000000;
								
								longTextCursor.close();
								
								
							} while (s - 1000000 < length);
							
						} while (cursor.moveToNext());
					}// if (cursor.getCount() > 0) 
					
					cursor.close ();
					
				} catch (OutOfMemoryError e) {
				}
				
				// One SPC entry is added even when no rows matched, with an empty name and text.
				// If an OutOfMemoryError stops the reading, the text collected so far is added.
				prodInfo.addSpcTextInfo(new TextInfo(textTypeName , longText));
				
			} catch (SQLException e) {
				// An SQL error is logged and only the SPC section is skipped. The item query below
				// still runs.
				Log.e(e);
			}
		}// if (UserDbAdapter.getCurrentUser().getModSpc() == 1 
			// && AppDordeZo.isSpcDatabaseExsists()) {
		

		query = "SELECT (I.Diameter / 100)||' mm' AS  \"Diameter\", (I.Height / 100)||' mm' AS \"Height\", (I.Width / 100)||' mm' AS \"Width\", (I.Length / 100)||' mm' AS \"Length\", I.Weight||' mg' AS \"Weight\", IP.picture FROM Item I, ItemPicture IP WHERE I.Productid = ? AND I.Photoid = IP.Photoid";
		// Dimensions are divided by 100 and given a " mm" suffix in SQL. For an integer 550,
		// SQLite integer division gives 5, producing "5 mm". Weight is shown as stored with " mg".
		// Only items that have a matching ItemPicture row are returned.
		cursor = mDrugInfoDb.rawQuery(query, new String[] { pProductId+"" });
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			// A single ItemInfo is reused across rows, and each row overwrites its fields, so the
			// values of the last row remain.
			ItemInfo itemInfo = new ItemInfo();
			do{
				itemInfo.setDiameter(cursor.getString(cursor.getColumnIndex("Diameter")));
				itemInfo.setHeight(cursor.getString(cursor.getColumnIndex("Height")));
				itemInfo.setWidth(cursor.getString(cursor.getColumnIndex("Width")));
				itemInfo.setLength(cursor.getString(cursor.getColumnIndex("Length")));
				itemInfo.setWeight(cursor.getString(cursor.getColumnIndex("Weight")));
				itemInfo.setPicture(cursor.getBlob(cursor.getColumnIndex("PICTURE")));
				prodInfo.setmItemInfo(itemInfo);
			}while(cursor.moveToNext());
				
		}
		cursor.close();
		
		return prodInfo;
	}
	
	/**
	 * Fetch the Packages by PC index
	 * @param pcindex - Package price index
	 * @return A list of PackageInfos
	 */
	public List<PackageInfo> fetchPackages(String pcindex) {
		
		// Returns an empty list, never null, when no package has this price index.
		List<PackageInfo> result = new ArrayList<PackageInfo>();
		
		// Get the Packages
		String query = "SELECT P.ProductID, P.ProductName, C.CompanyName, PCK.PackageName, PCK.SalesStatus, PCK.PZN, PCK.RECOMMENDEDPRICE, PCK.FixedPrice, PCK.PharmacyPrice, PCK.PatientPayment, PCK.PCINDEX, PCK.PharmacyPrice - PCK.FixedPrice AS 'DifferenceToReference' FROM Package AS PCK INNER JOIN Product AS P ON PCK.ProductID = P.ProductID INNER JOIN CompanyProduct AS PC ON P.ProductID = PC.ProductID INNER JOIN Company AS C ON PC.CompanyID = C.CompanyID WHERE PCK.PCIndex = ? AND PC.TYPE = 1 ORDER BY PCK.PharmacyPrice, P.Productname";
		// Packages sharing the index are ordered by pharmacy price, cheapest first, then by
		// product name.
		Cursor c = mDrugInfoDb.rawQuery(query, new String[] { pcindex });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				PackageInfo pack = new PackageInfo(
						c.getInt(c.getColumnIndex(COL_PRODUCT_ID)),
						c.getString(c.getColumnIndex(COL_PRODUCT_NAME)),
						c.getString(c.getColumnIndex(COL_COMPANYNAME)),
						c.getString(c.getColumnIndex(COL_PACKAGE_NAME)),
						c.getInt(c.getColumnIndex(COL_PACKAGE_SALESSTATUS)),
						c.getInt(c.getColumnIndex(COL_PACKAGE_PZN)),
						c.getFloat(c.getColumnIndex(COL_PACKAGE_FIXEDPRICE)),
						c.getFloat(c.getColumnIndex(COL_PACKAGE_PHARMACYPRICE)),
						c.getFloat(c.getColumnIndex(COL_PACKAGE_PATIENTPAYMENT)),
						c.getFloat(c.getColumnIndex(COL_PACKAGE_PCINDEX)),
						c.getFloat(c.getColumnIndex(COL_PACKAGE_DTR)),
						c.getFloat(c.getColumnIndex(COL_PACKAGE_RECOMMENDEDPRICE))
						);
				result.add(pack);
			} while (c.moveToNext());
		}
		c.close();
		
		return result;
	}

	
	/**
	 * The boolean is encoded as 1 or 0 because every AsyncTask parameter here is an Integer.
	 */
	public void setFavorite(boolean pState, int id) {
		SetFavorite task = new SetFavorite();
		task.execute((pState ? 1 : 0), id);
	}
	
	/**
	 * The write runs off the UI thread in doInBackground. onPostExecute then runs on the main
	 * thread to refresh the list.
	 */
	private class SetFavorite extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// The task's result is never used; it always returns null.
			UserDbAdapter.getInstance().setFavorite((params[0] == 1), params[1]);
			return null;
		}
		/**
		 * The adapter's context must be a RootFragmentActivity, or the cast throws a
		 * ClassCastException when the task finishes.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			((RootFragmentActivity)mCtx).refreshList();
			super.onPostExecute(result);
		}
	}
	
}
