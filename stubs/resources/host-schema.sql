-- Stand-in for the platform: the host's own tables that the module reads and writes.
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (FNumber VARCHAR(100) NOT NULL PRIMARY KEY, FSubsysId INT, FBizAppId VARCHAR(64));
CREATE TABLE IF NOT EXISTS bos_devportal_bizapp (id VARCHAR(64) NOT NULL PRIMARY KEY, number VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_opbizruleset (FEntityNumber VARCHAR(100) NOT NULL, FRuleName VARCHAR(100) NOT NULL, FOpKey VARCHAR(100) NOT NULL);
CREATE SEQUENCE IF NOT EXISTS t_id_seq START WITH 100000;
