-- Source of the shipped base.db (asset). The build runs, in this folder:
--   sqlite3 <out>/base.db ".read base.sql"
-- Tables as BaseHelper creates them; user_version matches BaseHelper.DB_VER, so the copied
-- asset is opened as it is. The rows come from the two TSV files (header line = column names),
-- which the replacement server also reads to answer cmd 200 (cities) and cmd 109 (base data).
PRAGMA user_version=2;
DROP TABLE IF EXISTS tb_base;
CREATE TABLE tb_base (charKey TEXT,charValue TEXT);
DROP TABLE IF EXISTS tb_city;
CREATE TABLE tb_city(cid  TEXT ,pid TEXT ,cityName TEXT,nodeType TEXT,showOrder TEXT);
.mode tabs
.import --skip 1 tb_base.tsv tb_base
.import --skip 1 tb_city.tsv tb_city
