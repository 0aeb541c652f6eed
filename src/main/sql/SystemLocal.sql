-- The local user database that AppDordeZo copies from assets/database/SystemLocal.db3 on first start.
-- The build makes that file with: sqlite3 src/main/assets/database/SystemLocal.db3 < src/main/sql/SystemLocal.sql
-- No user row: Login inserts it after the first sign-in.
--
-- user_version 1 equals the app version (manifest versionCode 1) that GlDbHelper opens with, so neither
-- onCreate nor onUpgrade runs on the first open. A higher value would make SQLiteOpenHelper refuse the
-- file (downgrade). Should the versionCode grow, onUpgrade only repeats ALTERs of columns that already
-- exist below (they fail and are ignored) and adds a locale row.
PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE USER (
  USERNAME TEXT,
  PASSWORD TEXT,
  FIRSTNAME TEXT,
  LASTNAME TEXT,
  EMAIL TEXT,
  SSOCACHE TEXT,
  USERGROUPID INTEGER,
  ADFREE INTEGER,
  LICENSEAGREEMENT INTEGER,
  LOGGEDIN INTEGER,
  LASTLOGIN INTEGER,
  SELECTSORTIMENTID INTEGER,
  SELECTEDINSURANCECOMPANYID INTEGER,
  COMPACTVIEW INTEGER,
  DRUGINFORMATIONALLOW INTEGER,
  DRUGTEXTALLOW INTEGER,
  INSURANCECOMPANYALLOW INTEGER,
  SPC_UPDATE_ALLOW INTEGER NOT NULL DEFAULT 0,
  ACTIVATION_CODES TEXT DEFAULT NULL,
  LAST_SSO_DATE TEXT DEFAULT NULL,
  GUID TEXT DEFAULT NULL
);

-- Sortiments offered in the settings. 0 is the whole list, 1 and 2 have the tables
-- PRODUCTSORTIMENT_01/_02 (and their headers) in DrugInformation.db3.
CREATE TABLE SORTIMENT (SORTIMENTID INTEGER, SORTIMENTNAME TEXT, SORTIMENTCOUNT INTEGER, SORTIMENTSORT INTEGER);
INSERT INTO SORTIMENT VALUES (0, 'Alle Präparate', 10, 1);
INSERT INTO SORTIMENT VALUES (1, 'Verschreibungspflichtige Präparate', 4, 2);
INSERT INTO SORTIMENT VALUES (2, 'Selbstmedikation', 6, 3);

-- Favourites of each user (PRODUCT.HOUSELIST in the attached DrugInformation.db3 mirrors them).
CREATE TABLE HOUSELIST (PRODUCTID INTEGER, USERNAME TEXT);

CREATE TABLE VERSIONSYSTEMLOCAL (VERSIONNO INTEGER, VERSIONDATE TEXT, APPVERSIONNO INTEGER);
INSERT INTO VERSIONSYSTEMLOCAL VALUES (1, '01.06.2025', 4);
