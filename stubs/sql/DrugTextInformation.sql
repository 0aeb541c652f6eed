-- Stand-in for the server database DrugTextInformation.db3 (sample data, no real products or companies).
-- Text information per product, shown in the text tab of the drug information.
-- The stand-in server builds DrugTextInformation.db3 from this script statement by statement (sqlite-jdbc).
-- The page size keeps the built file above the size check of the app.
PRAGMA page_size = 8192;

CREATE TABLE PRODUCTTEXT (PRODUCTID INTEGER, TEXTID INTEGER);
CREATE TABLE TEXT (TEXTID INTEGER, TEXTTYPEID INTEGER, TEXT TEXT);
CREATE TABLE TEXTTYPE (TEXTTYPEID INTEGER, TEXTTYPENAME TEXT, TEXTTYPESORT INTEGER);
CREATE TABLE VERSIONDRUGTEXTINFORMATION (VERSIONNO INTEGER, VERSIONDATE TEXT, APPVERSIONNO INTEGER);
INSERT INTO VERSIONDRUGTEXTINFORMATION VALUES (1, '01.06.2025', 4);

INSERT INTO TEXTTYPE VALUES (1, 'Anwendungsgebiete', 1);
INSERT INTO TEXTTYPE VALUES (2, 'Gegenanzeigen', 2);
INSERT INTO TEXTTYPE VALUES (3, 'Dosierung', 3);
INSERT INTO TEXTTYPE VALUES (4, 'Nebenwirkungen', 4);
INSERT INTO TEXT VALUES (1, 1, '<p>Behandlung des Bluthochdrucks (Hypertonie).</p>');
INSERT INTO TEXT VALUES (2, 2, '<p>Überempfindlichkeit gegen den Wirkstoff, schwere Hypotonie, Schock.</p>');
INSERT INTO TEXT VALUES (3, 3, '<p>Erwachsene: 1-mal täglich 1 Tablette, unabhängig von den Mahlzeiten.</p>');
INSERT INTO TEXT VALUES (4, 4, '<p>Häufig: Kopfschmerzen, Schwindel, Knöchelödeme, Gesichtsrötung.</p>');
INSERT INTO TEXT VALUES (5, 1, '<p>Linderung der Beschwerden bei allergischem Schnupfen und Nesselsucht.</p>');
INSERT INTO TEXT VALUES (6, 3, '<p>Erwachsene und Kinder ab 12 Jahren: 1-mal täglich 1 Filmtablette.</p>');
INSERT INTO TEXT VALUES (7, 4, '<p>Gelegentlich: Müdigkeit, Mundtrockenheit, Kopfschmerzen.</p>');
INSERT INTO TEXT VALUES (8, 1, '<p>Zur äußerlichen Behandlung von Schmerzen bei Prellungen, Zerrungen und Verstauchungen.</p>');
INSERT INTO TEXT VALUES (9, 2, '<p>Nicht auf offene Wunden oder Schleimhäute auftragen.</p>');
INSERT INTO TEXT VALUES (10, 3, '<p>3- bis 4-mal täglich dünn auf die betroffene Stelle auftragen.</p>');
INSERT INTO TEXT VALUES (11, 4, '<p>Selten: Hautrötung, Juckreiz an der Auftragestelle.</p>');
INSERT INTO TEXT VALUES (12, 1, '<p>Leichte entzündliche und allergische Hauterkrankungen.</p>');
INSERT INTO TEXT VALUES (13, 3, '<p>1- bis 2-mal täglich dünn auftragen, höchstens 2 Wochen ohne ärztlichen Rat.</p>');
INSERT INTO TEXT VALUES (14, 4, '<p>Sehr selten: Hautreizungen, Hautverdünnung bei längerer Anwendung.</p>');
INSERT INTO TEXT VALUES (15, 1, '<p>Leichte bis mäßig starke Schmerzen wie Kopf-, Zahn- und Regelschmerzen. Fieber.</p>');
INSERT INTO TEXT VALUES (16, 2, '<p>Magen-Darm-Geschwüre, schwere Herz-, Leber- oder Nierenschwäche, letztes Schwangerschaftsdrittel.</p>');
INSERT INTO TEXT VALUES (17, 3, '<p>Erwachsene: 1 Filmtablette als Einzeldosis, höchstens 3 Filmtabletten pro Tag.</p>');
INSERT INTO TEXT VALUES (18, 4, '<p>Häufig: Magenbeschwerden, Übelkeit, Sodbrennen.</p>');
INSERT INTO TEXT VALUES (19, 1, '<p>Leichte bis mäßig starke Schmerzen wie Kopf-, Zahn- und Regelschmerzen. Fieber.</p>');
INSERT INTO TEXT VALUES (20, 3, '<p>Erwachsene: 1 Filmtablette als Einzeldosis, höchstens 3 Filmtabletten pro Tag.</p>');
INSERT INTO TEXT VALUES (21, 4, '<p>Häufig: Magenbeschwerden, Übelkeit, Sodbrennen.</p>');
INSERT INTO TEXT VALUES (22, 1, '<p>Diabetes mellitus Typ 2, wenn Diät und Bewegung allein nicht ausreichen.</p>');
INSERT INTO TEXT VALUES (23, 2, '<p>Schwere Nierenfunktionsstörung, diabetische Ketoazidose.</p>');
INSERT INTO TEXT VALUES (24, 3, '<p>Anfangs 2- bis 3-mal täglich 1 Filmtablette zu oder nach den Mahlzeiten.</p>');
INSERT INTO TEXT VALUES (25, 4, '<p>Sehr häufig: Übelkeit, Durchfall, Bauchschmerzen, Appetitverlust.</p>');
INSERT INTO TEXT VALUES (26, 1, '<p>Sodbrennen und Refluxkrankheit, Magen- und Zwölffingerdarmgeschwüre.</p>');
INSERT INTO TEXT VALUES (27, 3, '<p>1-mal täglich 1 Hartkapsel vor einer Mahlzeit, unzerkaut mit Flüssigkeit.</p>');
INSERT INTO TEXT VALUES (28, 4, '<p>Häufig: Kopfschmerzen, Bauchschmerzen, Verstopfung, Blähungen.</p>');
INSERT INTO TEXT VALUES (29, 1, '<p>Leichte bis mäßig starke Schmerzen und Fieber.</p>');
INSERT INTO TEXT VALUES (30, 2, '<p>Schwere Leberfunktionsstörung.</p>');
INSERT INTO TEXT VALUES (31, 3, '<p>Erwachsene: 1 bis 2 Tabletten als Einzeldosis, höchstens 8 Tabletten pro Tag.</p>');
INSERT INTO TEXT VALUES (32, 4, '<p>Sehr selten: Anstieg der Leberenzyme, Hautausschlag.</p>');
INSERT INTO TEXT VALUES (33, 1, '<p>Bluthochdruck, Herzschwäche nach Herzinfarkt.</p>');
INSERT INTO TEXT VALUES (34, 2, '<p>Angioödem in der Vorgeschichte, Schwangerschaft.</p>');
INSERT INTO TEXT VALUES (35, 3, '<p>Anfangs 1-mal täglich 2,5 mg, später 5 mg.</p>');
INSERT INTO TEXT VALUES (36, 4, '<p>Häufig: trockener Reizhusten, Schwindel, Kopfschmerzen.</p>');
INSERT INTO PRODUCTTEXT VALUES (1001, 1);
INSERT INTO PRODUCTTEXT VALUES (1001, 2);
INSERT INTO PRODUCTTEXT VALUES (1001, 3);
INSERT INTO PRODUCTTEXT VALUES (1001, 4);
INSERT INTO PRODUCTTEXT VALUES (1002, 5);
INSERT INTO PRODUCTTEXT VALUES (1002, 6);
INSERT INTO PRODUCTTEXT VALUES (1002, 7);
INSERT INTO PRODUCTTEXT VALUES (1003, 8);
INSERT INTO PRODUCTTEXT VALUES (1003, 9);
INSERT INTO PRODUCTTEXT VALUES (1003, 10);
INSERT INTO PRODUCTTEXT VALUES (1003, 11);
INSERT INTO PRODUCTTEXT VALUES (1004, 12);
INSERT INTO PRODUCTTEXT VALUES (1004, 13);
INSERT INTO PRODUCTTEXT VALUES (1004, 14);
INSERT INTO PRODUCTTEXT VALUES (1005, 15);
INSERT INTO PRODUCTTEXT VALUES (1005, 16);
INSERT INTO PRODUCTTEXT VALUES (1005, 17);
INSERT INTO PRODUCTTEXT VALUES (1005, 18);
INSERT INTO PRODUCTTEXT VALUES (1006, 19);
INSERT INTO PRODUCTTEXT VALUES (1006, 20);
INSERT INTO PRODUCTTEXT VALUES (1006, 21);
INSERT INTO PRODUCTTEXT VALUES (1007, 22);
INSERT INTO PRODUCTTEXT VALUES (1007, 23);
INSERT INTO PRODUCTTEXT VALUES (1007, 24);
INSERT INTO PRODUCTTEXT VALUES (1007, 25);
INSERT INTO PRODUCTTEXT VALUES (1008, 26);
INSERT INTO PRODUCTTEXT VALUES (1008, 27);
INSERT INTO PRODUCTTEXT VALUES (1008, 28);
INSERT INTO PRODUCTTEXT VALUES (1009, 29);
INSERT INTO PRODUCTTEXT VALUES (1009, 30);
INSERT INTO PRODUCTTEXT VALUES (1009, 31);
INSERT INTO PRODUCTTEXT VALUES (1009, 32);
INSERT INTO PRODUCTTEXT VALUES (1010, 33);
INSERT INTO PRODUCTTEXT VALUES (1010, 34);
INSERT INTO PRODUCTTEXT VALUES (1010, 35);
INSERT INTO PRODUCTTEXT VALUES (1010, 36);

-- The server database holds the texts encoded as the app's TextInfo decodes them: each character
-- lowered by the digit of the rotating key 3567281 at its position. The texts above stay readable.
UPDATE TEXT SET TEXT = (WITH RECURSIVE E(I, S) AS (SELECT 0, '' UNION ALL
  SELECT I + 1, S || char(unicode(substr(TEXT.TEXT, I + 1, 1)) - substr('3567281', I % 7 + 1, 1)) FROM E WHERE I < length(TEXT.TEXT))
  SELECT S FROM E ORDER BY I DESC LIMIT 1);
