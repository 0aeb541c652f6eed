/*
 * Provides a single shared entry point to two SQLite databases opened with getReadableDatabase
 * from the external storage path: an insurance database and a drug information database. The drug
 * database is also attached to the insurance connection under the schema name DrugInformation, so
 * product rows can be joined with insurance group tables in one query. getInstance creates the
 * adapter, whose constructor opens both databases and attaches the second. The static close
 * releases them and clears the instance, so the next getInstance reopens everything. fetchData
 * builds one query of product ids per Tab plus a per-first-letter section query, while
 * fetchPositionData and fetchProductByPosition serve the alphabetical list by position. On every
 * list query, the stored sortiment id decides whether products are restricted through an inner
 * join to getSortimetTable() and ordered by that table's position column.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.adapters.FastCursor;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.ManufacturerInfo;
import hu.privavio.android.ubmgla.models.ProductInformation;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

import java.util.Locale;

/**
 * Adatbázis-kezelő osztály<br>
 * Singleton megvalósítás! Így az adatbázis csak egyszer nyílik meg.<br>
 * Alkalmazás bezárásánál explicit módon be kell zárni az adatbázist!
 *
 */
public class DrugDbAdapter extends ListDbAdapter {
	/**
	 * The one shared adapter; null before the first getInstance and again after close.
	 */
	private static DrugDbAdapter sInstance;
	/**
	 * Per-instance guard so ATTACH runs once per connection; an instance built after close starts
	 * at false, which matches the fresh connection that open creates.
	 */
	private boolean dbAttached = false;
	
	
	/**
	 * The helpers and connections are static, so every caller shares them through the singleton.
	 */
	private static GlDbHelper mInsuranceDbHelper;
	/**
	 * This connection has the drug database attached, so it is used by the queries that mix
	 * insurance tables (main) with DrugInformation tables.
	 */
	private static SQLiteDatabase mInsuranceDb;
	
	private static GlDbHelper mDrugInfoDbHelper;
	/**
	 * Used directly, with unqualified table names, by all list, lookup and check queries.
	 */
	private static SQLiteDatabase mDrugInformationDb;
	
	/**
	 * Opening in the constructor means every instance handed out by getInstance already has both
	 * connections ready and attached.
	 */
	private DrugDbAdapter(Context ctx) {
		super(ctx);
		open();
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two adapters and open the databases
	 * twice; the application context comes from AppDordeZo.
	 */
	public static synchronized DrugDbAdapter getInstance() {
		if(sInstance == null) {
			sInstance = new DrugDbAdapter(AppDordeZo.getContext());
		}
		return sInstance;
	}
	
	/**
	 * Adatbázis megnyitása
	 * @return ehhez az adatbázishoz tartozó daoObject
	 * @throws SQLException hiba esetén
	 */
	protected DrugDbAdapter open() throws SQLException {
		mInsuranceDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_INSURACNCE_COMPANY, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mInsuranceDb = mInsuranceDbHelper.getReadableDatabase();
		
		mDrugInfoDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_DRUG_INFORMATION, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mDrugInformationDb = mDrugInfoDbHelper.getReadableDatabase();
		
		// Must come after mInsuranceDb is opened, since the ATTACH statement runs on that
		// connection.
		attachSupporterDBs();
		
		return this;
	}
	
	/**
	 * Adatbázis bezárása
	 */
	public static void close() {
		// Without an instance this does nothing; each connection is closed before its helper.
		if(sInstance != null) {
			mDrugInformationDb.close();
			mDrugInfoDbHelper.close();
			
			mInsuranceDb.close();
			mInsuranceDbHelper.close();
			
			// Clearing the instance makes the next getInstance build a new adapter, which reopens
			// both databases and attaches again.
			sInstance = null;
		}
	}

	/**
	 * Adatbázis csatolása
	 */
	private void attachSupporterDBs() throws SQLException {
		if(dbAttached == false){
			// The file is located from the same storage path plus DrugInformation.db3; its schema
			// name DrugInformation is what the joined queries use, as in DrugInformation.PRODUCT,
			// while main is the insurance database itself.
			mInsuranceDb.execSQL("ATTACH DATABASE \""+ AppDordeZo.getExternalDbStoragePath().getAbsolutePath()+"/DrugInformation.db3\" AS DrugInformation");
			dbAttached=true;
		}
	}
	
	/**
	 * Chooses which pair of queries fetchData builds; a null tab is handled as DRUG_LIST.
	 */
	public enum Tab {
		DRUG_LIST,
		MANUFACTURER_LIST,
		ACTIVESUBSTANENCE_LIST,
		FURTHER_INGREDIENTS,
		ATC,
		KEYWORDS,
		ICD10
	};

	/**
   	 * Az adott ID-val rendelkező gyógyszerhez tartozó információk lekérése
   	 * @param productID a keresett termék ID-ja
   	 * @return a termékhez tartozó információk a {@link ProductInformation} osztály példányában vagy null ha nincs ilyen termék
   	 */
	public ProductInformation fetchProduct(String productID) {
		ProductInformation prod = null;
		
		// The product comes from the attached drug database. Both insurance joins are LEFT OUTER,
		// so the product row is returned even when it has no matching insurance group. In that
		// case column R, taken from PIG.ProductID, is null; otherwise it holds the product id. H
		// carries the Houselist value.
		String query = "SELECT P.ProductID, P.Houselist AS 'H', PIG.ProductID AS 'R', P.PRODUCTNAME, P.CompanyName " +
				"FROM DrugInformation.PRODUCT AS P " +
				"LEFT OUTER JOIN main.InsuranceCompany AS IC ON IC.InsuranceGroupID = ? " +
				"	LEFT OUTER JOIN main.ProductInsuranceGroup AS PIG ON P.ProductID = PIG.PRODUCTID AND IC.InsuranceGroupGroupID = PIG.InsuranceGroupGroupID " +
				"WHERE P.ProductID == ? ";
		// The first placeholder gets the stored PREF_GKK_ID as text (0 when unset) and the second
		// gets the product id; only the first result row is read.
		Cursor cursor = mInsuranceDb.rawQuery(query,
				new String[]{""+AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_GKK_ID, 0), productID});

		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			prod = new ProductInformation(cursor.getInt(cursor.getColumnIndex("PRODUCTID")));
			prod.setProdNameInfo(cursor.getString(cursor.getColumnIndex("PRODUCTNAME")), "");
			prod.setManufacturer(new ManufacturerInfo(cursor.getString(cursor.getColumnIndex("COMPANYNAME"))));
			prod.setR(cursor.getInt(cursor.getColumnIndex("R")));
			// Only a Houselist value of exactly 1 marks the product as favorited.
			prod.setProductIsFavorited(cursor.getInt(cursor.getColumnIndex("H"))==1?true:false);
		}

		cursor.close();
		
		return prod;
	}
	
	/**
	 * Ellenőrizzük, hogy létezik-e gyógyszer az adatbázisban a megadott azonosító alapján
	 * @param productID a keresett termék azonosítója
	 * @return létezik a termék vagy sem
	 */
	public boolean isProductExists(String productID){
		boolean exists = false;
		// Queries the drug database alone; any number of matching rows above zero counts as
		// existing.
		Cursor cursor = mDrugInformationDb.rawQuery("SELECT * FROM PRODUCT WHERE ProductID == ? ",
				new String[]{productID});
		if(cursor.getCount()>0)
			exists = true;
		cursor.close();
		return exists;
	}
	
	@Override
	public DataSourceListAdapter fetchData(String firstParam, String secondParam,
			Tab tab) {
		// The id cursor stays open and is handed to the returned adapter; only the section cursor
		// is closed in this method.
		Cursor cursor = null;
		String query = "";
		// Sortiment ID lekérése. 
				int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 0);
				
		if (tab==null) {
			tab = Tab.DRUG_LIST;
		}
		Cursor sectionCursor = null;
		SectionDataAdapter sectionDataHolder = null;

		switch (tab) {
		case DRUG_LIST:
			// For this tab firstParam must be non-empty, because both charAt(0) and
			// changeToNextWord need a character.
			firstParam = firstParam.toUpperCase(Locale.getDefault());
			
			// A range on ProductSearchName gives a prefix match, e.g. ABM finds names from ABM up
			// to, but not including, ABN. firstParam was uppercased first, as ProductSearchName
			// holds the names in upper case.
			query =  "SELECT DISTINCT P.ProductID AS _id " +
					"FROM PRODUCT AS P " +
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ") +
					"WHERE (P.ProductSearchName>=" + DatabaseUtils.sqlEscapeString(firstParam) + " AND P.ProductSearchName<" + DatabaseUtils.sqlEscapeString(changeToNextWord(firstParam)) + ") " +
					"ORDER BY " + (sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn()) ;
			cursor = mDrugInformationDb.rawQuery(query,new String[]{});
			
			// Rövidített termékneveket tartalmazó tömb lekérése - szűrési listához
			query = "SELECT " + DatabaseUtils.sqlEscapeString(String.valueOf(firstParam.toUpperCase(Locale.getDefault()).charAt(0))) + " AS " + "FIRSTCHAR" + 
					", COUNT(DISTINCT PRODUCTNAME) AS " + "FIRSTCHAR_COUNT" +" "+
					"FROM PRODUCT AS P "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"WHERE (P.ProductSearchName>=" + DatabaseUtils.sqlEscapeString(firstParam) + " AND P.ProductSearchName<" + DatabaseUtils.sqlEscapeString(changeToNextWord(firstParam)) + ") ";
			
			// The aggregate has no GROUP BY, so it yields exactly one row: the first letter of
			// firstParam with the count of distinct product names in the same range. A search with
			// no matches therefore still gives one section of size 0.
			sectionCursor = mDrugInformationDb.rawQuery(query, new String[]{});
			
			break;
		case MANUFACTURER_LIST:
			// firstParam is the company id and secondParam is a product-name prefix, turned into a
			// LIKE pattern by appending %; an empty secondParam matches every product of the
			// company.
			query = "SELECT DISTINCT P.PRODUCTID AS '_id' "+
					"FROM Company C "+
					"INNER JOIN CompanyProduct AS PC ON C.CompanyID = PC.CompanyID "+
					"INNER JOIN Product AS P ON PC.ProductID = P.ProductID "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"WHERE C.CompanyID = ? AND P.ProductName LIKE ? "+
					"ORDER BY " + (sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn());
			cursor = mDrugInformationDb.rawQuery(query,new String[]{firstParam, secondParam+"%"});
			
			// Rövidített termékneveket tartalmazó tömb lekérése - szűrési listához
			if(secondParam.equals("")){
				// With no name filter, the section query gives one section per stored
				// PRODUCTNAMEFIRSTCHAR, grouped case-insensitively.
				query = "SELECT p.PRODUCTNAMEFIRSTCHAR AS FIRSTCHAR, COUNT(DISTINCT P.PRODUCTNAME) AS FIRSTCHAR_COUNT " +
						"FROM Company C " +
						"INNER JOIN CompanyProduct AS PC ON C.CompanyID = PC.CompanyID "+
						"INNER JOIN Product AS P ON PC.ProductID = P.ProductID "+
						(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
						"WHERE C.CompanyID = ? AND P.ProductName LIKE ? "+
						"group by p.PRODUCTNAMEFIRSTCHAR collate nocase";
				sectionCursor = mDrugInformationDb.rawQuery(query, new String[]{firstParam, secondParam+"%"});
			} else {
				// With a name filter, every section row is labelled with the uppercased first
				// letter of secondParam, while the counts are still grouped by the stored first
				// character.
				query = "SELECT " + DatabaseUtils.sqlEscapeString(String.valueOf(secondParam.toUpperCase(Locale.getDefault()).charAt(0))) + " AS " + "FIRSTCHAR" + 
						", COUNT(DISTINCT P.PRODUCTNAME) AS " + "FIRSTCHAR_COUNT" +" "+
						"FROM Company C "+
						"INNER JOIN CompanyProduct AS PC ON C.CompanyID = PC.CompanyID "+
						"INNER JOIN Product AS P ON PC.ProductID = P.ProductID "+
						(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
						"WHERE C.CompanyID = ? AND P.ProductName LIKE ? "+
						"group by p.PRODUCTNAMEFIRSTCHAR collate nocase";
				sectionCursor = mDrugInformationDb.rawQuery(query, new String[]{firstParam, secondParam+"%"});
			}
			
			break;
		case ACTIVESUBSTANENCE_LIST:
			// Uppercased because it is compared against ProductSearchName, as in DRUG_LIST. When
			// secondParam is empty the range condition is dropped, and all products of the
			// molecule are listed.
			secondParam = secondParam.toUpperCase(Locale.getDefault());
			// The first branch finds products that contain the molecule directly; the second finds
			// products linked to the UpperMoleculeID of the given molecule. UNION drops ids
			// reached both ways. The position column is selected too, because the ORDER BY of a
			// compound SELECT must name result columns.
			query = "SELECT P.ProductID AS _id, "+(sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn())+" "+
					"FROM Product AS P "+
					"INNER JOIN ProductMolecule AS PI ON P.ProductID = PI.ProductID AND PI.MoleculeID = ? "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					(secondParam.length() > 0?"WHERE (P.ProductSearchName>=" + DatabaseUtils.sqlEscapeString(secondParam) + " AND P.ProductSearchName<" + DatabaseUtils.sqlEscapeString(changeToNextWord(secondParam)) + ") ":"")+
					"UNION " +
					"SELECT P.ProductID AS _id, "+(sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn())+" "+
					"FROM Product AS P "+
					"INNER JOIN ProductMolecule AS PI ON P.ProductID = PI.ProductID "+
					"INNER JOIN Molecule AS M ON PI.Moleculeid = M.UpperMoleculeid AND M.MoleculeID = ? "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					(secondParam.length() > 0?" WHERE (P.ProductSearchName>=" + DatabaseUtils.sqlEscapeString(secondParam) + " AND P.ProductSearchName<" + DatabaseUtils.sqlEscapeString(changeToNextWord(secondParam)) + ") ":"")+
					"ORDER BY " + (sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn());
			// Both placeholders get firstParam, the molecule id, one for each UNION branch.
			cursor = mDrugInformationDb.rawQuery(query, new String[]{firstParam,firstParam});
			
			// Rövidített termékneveket tartalmazó tömb lekérése
			query = "SELECT PRODUCTNAMEFIRSTCHAR AS FIRSTCHAR,COUNT(PRODUCTID) AS FIRSTCHAR_COUNT " +
					"FROM(SELECT p.PRODUCTNAMEFIRSTCHAR,p.PRODUCTID " +
					"FROM PRODUCTMOLECULE pm, PRODUCT p " +
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"WHERE pm.MOLECULEID = ? AND pm.PRODUCTID = p.PRODUCTID "+
					(secondParam.length() > 0?"AND (P.ProductSearchName>=" + DatabaseUtils.sqlEscapeString(secondParam) + " AND P.ProductSearchName<" + DatabaseUtils.sqlEscapeString(changeToNextWord(secondParam)) + ") ":"")+
					"UNION " +
					"SELECT p.PRODUCTNAMEFIRSTCHAR, p.PRODUCTID " +
					"FROM MOLECULE m, PRODUCTMOLECULE pm, PRODUCT p " +
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"WHERE m.MOLECULEID = ? AND pm.MOLECULEID = m.UPPERMOLECULEID AND pm.PRODUCTID = p.PRODUCTID "+
					(secondParam.length() > 0?"AND (P.ProductSearchName>=" + DatabaseUtils.sqlEscapeString(secondParam) + " AND P.ProductSearchName<" + DatabaseUtils.sqlEscapeString(changeToNextWord(secondParam)) +") ":"")+
					") GROUP BY PRODUCTNAMEFIRSTCHAR";
			
			// The inner UNION works on (first character, product id) pairs, so a product found
			// through both branches is counted once in its letter's section.
			sectionCursor = mDrugInformationDb.rawQuery(query, new String[]{firstParam,firstParam});
			
			break;
		case FURTHER_INGREDIENTS:
			// Only ProductMolecule rows whose PRODUCTMOLTYPEID is 2 or 7 take part, both here and
			// in the section query below; firstParam is the molecule id and secondParam the name
			// prefix.
			query = "SELECT DISTINCT p.PRODUCTID as _id "+
					"FROM PRODUCT p "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"INNER JOIN PRODUCTMOLECULE pm ON p.PRODUCTID = pm.PRODUCTID AND pm.PRODUCTMOLTYPEID IN (2,7) "+
					"WHERE pm.MOLECULEID = ? "+
					"AND P.ProductName LIKE ? "+
					"ORDER BY " + (sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn());
			cursor = mDrugInformationDb.rawQuery(query,new String[]{firstParam, secondParam+"%"});
			
			// Rövidített termékneveket tartalmazó tömb lekérése
			query = "SELECT DISTINCT p.PRODUCTNAMEFIRSTCHAR AS FIRSTCHAR, COUNT(DISTINCT p.PRODUCTSORT) AS FIRSTCHAR_COUNT " +
					"FROM PRODUCT p "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"INNER JOIN PRODUCTMOLECULE pm ON p.PRODUCTID = pm.PRODUCTID AND pm.PRODUCTMOLTYPEID IN (2,7) "+
					"WHERE pm.MOLECULEID = ? " +
					"AND P.ProductName LIKE ? "+
					"group by p.PRODUCTNAMEFIRSTCHAR collate nocase";
			// Unlike the other tabs, section sizes here count distinct PRODUCTSORT values rather
			// than distinct product names.
			sectionCursor = mDrugInformationDb.rawQuery(query, new String[]{firstParam, secondParam+"%"});
			
			break;
		case ATC:
			// The ATC code filter is a prefix range written as escaped literals; for example, A10
			// matches codes from A10 up to but not including A11. firstParam is not uppercased in
			// this tab, so its case is used as given.
			query = "SELECT DISTINCT P.ProductID AS _id "+
					"FROM Product AS P "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"INNER JOIN ProductAtc AS PK ON  P.ProductID = PK.ProductID AND (pk.ATCCODE >=" + DatabaseUtils.sqlEscapeString(firstParam) + " AND pk.ATCCODE <" + DatabaseUtils.sqlEscapeString(changeToNextWord(firstParam)) + ") "+
					"WHERE P.ProductName LIKE ? "+
					"ORDER BY " + (sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn());
			cursor = mDrugInformationDb.rawQuery(query,new String[]{secondParam+"%"});
			
			// Rövidített termékneveket tartalmazó tömb lekérése
			query = "SELECT DISTINCT P.PRODUCTNAMEFIRSTCHAR AS FIRSTCHAR, COUNT(DISTINCT P.PRODUCTNAME) AS FIRSTCHAR_COUNT " +
					"FROM PRODUCT p "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"\tINNER JOIN PRODUCTATC pa ON p.PRODUCTID = pa.PRODUCTID AND (pa.ATCCODE >=" + DatabaseUtils.sqlEscapeString(firstParam) + " AND pa.ATCCODE <" + DatabaseUtils.sqlEscapeString(changeToNextWord(firstParam)) +") "+
					"WHERE P.ProductName LIKE ? "+
					"group by P.PRODUCTNAMEFIRSTCHAR collate nocase";
			sectionCursor = mDrugInformationDb.rawQuery(query, new String[]{secondParam+"%"});
			
			break;
		case KEYWORDS:
			firstParam = firstParam.toUpperCase(Locale.getDefault());
			
			// Here the keyword range is passed through bound placeholders rather than escaped
			// literals, after firstParam has been uppercased.
			query = "SELECT DISTINCT P.ProductID AS _id "+
					"FROM Product AS P "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"INNER JOIN ProductKeyword AS PK ON P.ProductID = PK.ProductID AND PK.keywordcode >= ? AND PK.keywordcode < ? "+
					"WHERE P.ProductName LIKE ? "+
					"ORDER BY " + (sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn());
			cursor = mDrugInformationDb.rawQuery(query,new String[]{firstParam,changeToNextWord(firstParam),secondParam+"%"});
			
			// Rövidített termékneveket tartalmazó tömb lekérése
			query = "SELECT DISTINCT P.PRODUCTNAMEFIRSTCHAR AS FIRSTCHAR, COUNT(DISTINCT P.PRODUCTNAME) AS FIRSTCHAR_COUNT "+
					"FROM PRODUCT P "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"INNER JOIN ProductKeyword AS PK ON P.ProductID = PK.ProductID AND PK.keywordcode >= ? AND PK.keywordcode < ? "+
					"WHERE P.ProductName LIKE ? "+
					"group by P.PRODUCTNAMEFIRSTCHAR";
			
			// The same three values are bound as in the id query; unlike the other tabs, grouping
			// here has no collate nocase.
			sectionCursor = mDrugInformationDb.rawQuery(query, new String[]{firstParam, changeToNextWord(firstParam), secondParam+"%"});
			
			break;
		case ICD10:
			// Follows the ATC pattern: a prefix range on the ICD10 code given as escaped literals,
			// plus the name prefix bound through LIKE.
			query = "SELECT DISTINCT p.PRODUCTID as _id "+
					"FROM PRODUCT p "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"\tINNER JOIN PRODUCTICD10 picd ON p.PRODUCTID = picd.PRODUCTID AND (picd.CODE >=" + DatabaseUtils.sqlEscapeString(firstParam) + " AND picd.CODE <" + DatabaseUtils.sqlEscapeString(changeToNextWord(firstParam)) +") "+
					"WHERE P.ProductName LIKE ? "+
					"ORDER BY " + (sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn());
			cursor = mDrugInformationDb.rawQuery(query,new String[]{secondParam+"%"});

			// Rövidített termékneveket tartalmazó tömb lekérése
			query = "SELECT DISTINCT P.PRODUCTNAMEFIRSTCHAR AS FIRSTCHAR, COUNT(DISTINCT P.PRODUCTNAME) AS FIRSTCHAR_COUNT "+
					"FROM PRODUCT p "+
					(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
					"\tINNER JOIN PRODUCTICD10 picd ON p.PRODUCTID = picd.PRODUCTID AND (picd.CODE >=" + DatabaseUtils.sqlEscapeString(firstParam) + " AND picd.CODE <" + DatabaseUtils.sqlEscapeString(changeToNextWord(firstParam)) +") "+
					"WHERE P.ProductName LIKE ? "+
					"group by P.PRODUCTNAMEFIRSTCHAR collate nocase";
			sectionCursor = mDrugInformationDb.rawQuery(query, new String[]{secondParam+"%"});
			
			break;
		}
		
		// Each section row becomes one SectionData whose position is the section's row index and
		// whose size is FIRSTCHAR_COUNT; when there are no rows the holder stays null.
		if (sectionCursor != null && sectionCursor.getCount() > 0) {
			sectionCursor.moveToFirst();
			sectionDataHolder = new SectionDataAdapter();

			do {
				SectionData sectionData = new SectionData();
				sectionData.setmPosition(sectionCursor.getPosition());
				// Csak a terméklistánál kerül nagybetűsítésre a fejléc
				String sectionHeader = sectionCursor.getString(sectionCursor.getColumnIndex("FIRSTCHAR"));
				sectionData.setmSectionHeader(tab == Tab.DRUG_LIST ? sectionHeader.toUpperCase(Locale.getDefault()) : sectionHeader);
				sectionData.setmSectionSize(sectionCursor.getInt(sectionCursor.getColumnIndex("FIRSTCHAR_COUNT")));
				sectionDataHolder.addSectionData(sectionData);
			} while (sectionCursor.moveToNext());
		}
		sectionCursor.close();
		// The adapter takes ownership of the open id cursor together with the section data, which
		// may be null.
		return new DataSourceListAdapter(cursor, sectionDataHolder);
	};
	
	/**
   	 * A megadott sorszámú Listán elhelyezkedő gyógyszerhez tartozó információk lekérése
   	 * @param position a termék sorszáma
   	 * @return a termékhez tartozó információk a {@link ProductInformation} osztály példányában vagy null ha nincs ilyen elem
   	 */

	public ProductInformation fetchProductByPosition(int position) {
		ProductInformation prod = null;
		// Sortiment ID lekérése. 
		int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 0);
		
		// Selects the product whose position column equals the given number, using the same P or
		// PS choice as the ORDER BY in fetchData. A position is therefore only meaningful under
		// the same sortiment setting the list was built with. The insurance joins work as in
		// fetchProduct.
		String query = "SELECT P.ProductID, P.Houselist AS 'H', PIG.ProductID AS 'R', P.PRODUCTNAME, P.CompanyName " +
			"FROM DrugInformation.PRODUCT AS P "+
			(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
			" LEFT OUTER JOIN main.InsuranceCompany AS IC ON IC.InsuranceGroupID = ? "+
			"	LEFT OUTER JOIN main.ProductInsuranceGroup AS PIG ON P.ProductID = PIG.PRODUCTID " +
					"AND IC.InsuranceGroupGroupID = PIG.InsuranceGroupGroupID " +
			"WHERE "+(sortimentId == 0?"P." + getPosColumn():"PS." + getPosColumn())+" = ? ";
		
		// Both the insurance group id and the position are bound as text.
		Cursor cursor = mInsuranceDb.rawQuery(query,
				new String[]{""+AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_GKK_ID, 0), "" + position});
		
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			prod = new ProductInformation(cursor.getInt(cursor.getColumnIndex("PRODUCTID")));
			prod.setProdNameInfo(cursor.getString(cursor.getColumnIndex("PRODUCTNAME")), "");
			prod.setManufacturer(new ManufacturerInfo(cursor.getString(cursor.getColumnIndex("COMPANYNAME"))));
			prod.setR(cursor.getInt(cursor.getColumnIndex("R")));
			prod.setProductIsFavorited(cursor.getInt(cursor.getColumnIndex("H"))==1?true:false);
		}
		
		cursor.close();
		return prod;
	}
	
	/**
	 * A megadott PZN kódhoz tartozó termékazonosító (ProductID) kiolvasása az adatbázisból
	 * @param PZN_Code
	 * @return ProductID vagy -1 ha nem létezik a szóban forgő termék
	 */
	public int fetchProductIDByPzn(int PZN_Code) {
		// Stays -1 when no package with this code is found.
		int productId = -1;
		// Sortiment ID lekérése. 
		int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 0);
		
		// When a sortiment is set, the inner join limits results to its products, so a code
		// belonging to a product outside it also yields -1.
		String query = "SELECT DISTINCT P.ProductID AS '_id' "+
				"FROM Package AS PCK "+
				"INNER JOIN Product AS P ON PCK.ProductID = P.ProductID "+
				(sortimentId == 0?"":"INNER JOIN " + getSortimetTable()+" AS PS ON P.productid = PS.productid ")+
				"WHERE PCK.PZN = ? ";
		Cursor cursor = mDrugInformationDb.rawQuery(query,new String[]{""+PZN_Code});

		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			// Only the first row is used; the long id is narrowed to int.
			productId = (int)cursor.getLong(cursor.getColumnIndex("_id"));
		}
		
		cursor.close();
		
		return productId;
	}

	/**
	 * Az abc-rendezéshez szükséges összes állékony adat lekérdezése
	 * @return a beállított sorrendhez az összes szükséges véletlen-hozzáférést megvalósító FastCursor 
	 */
	public DataSourceListAdapter fetchPositionData() {
		SectionDataAdapter holder = null;
		int cursorSize = 0;
		
		// The header table holds one row per first letter with its product count, read here in
		// FIRSTCHAR order.
		Cursor cursor = mDrugInformationDb.rawQuery("SELECT * FROM " + getSortimetHeaderTable()+" "+
				"ORDER BY FIRSTCHAR",null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			holder = new SectionDataAdapter();
			do{
				SectionData sectionData = new SectionData();
				sectionData.setmPosition(cursor.getPosition());
				sectionData.setmSectionHeader(cursor.getString(cursor.getColumnIndex("FIRSTCHAR")).toUpperCase(Locale.getDefault()));
				sectionData.setmSectionSize(cursor.getInt(cursor.getColumnIndex("FIRSTCHAR_COUNT")));
				// The section sizes add up to the total row count; for example, sections A with 3
				// and B with 5 give a cursorSize of 8.
				cursorSize += sectionData.getmSectionSize();
				holder.addSectionData(sectionData);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The FastCursor is built from the summed count alone. With an empty header table the size
		// is 0 and the holder stays null.
		FastCursor fastCursor = new FastCursor(cursorSize);
		fastCursor.moveToFirst();
		return new DataSourceListAdapter(fastCursor, holder);
	}

	
	/**
	 * A paraméter szerinti legkisebb String-nél nagyobb, abécé szerint első szót adja vissza<br>
	 * Például: <br>
	 * input: ABM, output: ABN<br>
	 * input: AC_2, output: AC_3<br>
	 * input: A.2, output: A.3<br>
	 * @param searchString Az a szó, amihez keresi a következőt
	 * @return A következő szó
	 */
	private String changeToNextWord(String searchString) {
		// A single character is simply incremented; for example, A gives B, which is the exclusive
		// upper bound of the prefix range.
		if (searchString.length() == 1) {
			return new StringBuilder().append((char)(searchString.charAt(0)+1)).toString();
		} else {
			// Only the last character changes; for example, AC_2 splits into AC_ and 2 and becomes
			// AC_3.
			String firstparth = searchString.substring(0, searchString.length()-1);
			String lastpart = searchString.substring(searchString.length()-1);
			// In these two branches, [ and : are exactly the code points after Z and 9, so they
			// produce the same result as the general increment below.
			if (lastpart.equals("Z")) {
				lastpart = "[";
			} else if(lastpart.equals("9")) {
				lastpart = ":";
			} else {
				// Any other last character is moved one code point up, so lowercase abm gives abn.
				// An empty input reaches this branch and makes substring(0, -1) throw
				// StringIndexOutOfBoundsException.
				int code = (int)lastpart.charAt(0);
				code += 1;
				lastpart = new StringBuilder().append((char)code).toString();
			}
			return firstparth + lastpart;
		}
	}
	
	/**
	 * Helyes DB használatban lekérdezzük a pozíció táblát, ha nincs benne adat, akkor nem jó DB
	 * @return helyes a DB vagy sem?
	 */
	public boolean isProperDatabase() {
		boolean isProperDB = false;
		Cursor cursor = null;
		try {
			// Any exception, such as a missing header table, leaves the result false; true
			// requires at least one header row.
			cursor = mDrugInformationDb.rawQuery("SELECT * FROM " + getSortimetHeaderTable(),null);
			if(cursor != null && cursor.getCount() > 0){
				isProperDB = true;
			}
			cursor.close();
		} catch(Exception e) {
			if(cursor != null) {
				cursor.close();
			}
		}
		return isProperDB;
	}
	
}
