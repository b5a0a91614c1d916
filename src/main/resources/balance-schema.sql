-- The balance module's tables and views. Every statement may run again on the same database.
CREATE TABLE IF NOT EXISTS T_BAL_UpdateRuleDesign (FId VARCHAR(64) NOT NULL PRIMARY KEY, FNumber VARCHAR(100), FType VARCHAR(10),
    FMasterId VARCHAR(64), FIsv VARCHAR(100), FBizappId VARCHAR(64), FBalanceTableNumber VARCHAR(100),
    FSourceEntityNumber VARCHAR(100), FData CLOB);
CREATE TABLE IF NOT EXISTS T_BAL_UpdateRuleDesign_S (FId VARCHAR(64) NOT NULL PRIMARY KEY, FCustStatus CHAR(1));
CREATE TABLE IF NOT EXISTS T_BAL_UpdateRuleDesign_L (FId VARCHAR(64) NOT NULL);
CREATE TABLE IF NOT EXISTS t_bal_UpdateRule (FId VARCHAR(64) NOT NULL PRIMARY KEY, FNumber VARCHAR(100),
    FBalanceTableNumber VARCHAR(100), FSourceEntityNumber VARCHAR(100), FData CLOB);
CREATE TABLE IF NOT EXISTS t_bal_updaterule_ver (fid BIGINT NOT NULL PRIMARY KEY, fruleid VARCHAR(64), fruletype VARCHAR(10),
    fisv VARCHAR(100), fdeftype CHAR(1), fdatarisk CHAR(1), fver BIGINT, fbeforever BIGINT, fruleinfo_tag CLOB,
    fdefinfo_tag CLOB, fcreater BIGINT, fcreatedate TIMESTAMP);
CREATE TABLE IF NOT EXISTS T_BAL_BALANCE_VER (FID BIGINT NOT NULL PRIMARY KEY, fbal VARCHAR(100), fdatarisk CHAR(1),
    fdeftype CHAR(1), fbalinfo_tag CLOB, fdefinfo_tag CLOB, fcreater BIGINT, fcreatedate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bal_occurred_dbs (fbal VARCHAR(100) NOT NULL);
CREATE TABLE IF NOT EXISTS T_BAL_BalanceInfo (FId VARCHAR(64) NOT NULL PRIMARY KEY, FNumber VARCHAR(100), FBizAppId VARCHAR(64),
    FBalanceType VARCHAR(10), FTableName VARCHAR(100), FSysStatus VARCHAR(10), FCustStatus VARCHAR(10),
    FSnapshotPolicy VARCHAR(10), FUpdatePolicy VARCHAR(10), FFieldsXML CLOB, FPluginClass VARCHAR(255),
    FModifierId BIGINT, FModifyDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS T_BAL_BalanceInfo_L (FId VARCHAR(64) NOT NULL, FName VARCHAR(255));
CREATE OR REPLACE VIEW bal_balanceinfo AS SELECT b.FId AS id, b.FNumber AS number, a.number AS "BIZAPPID.NUMBER",
    b.FBalanceType AS balancetype, b.FTableName AS tablename, b.FSysStatus AS sysstatus, b.FSnapshotPolicy AS snapshotpolicy,
    b.FUpdatePolicy AS updatepolicy, b.FFieldsXML AS fields, b.FPluginClass AS pluginclass
    FROM T_BAL_BalanceInfo b LEFT JOIN bos_devportal_bizapp a ON a.id = b.FBizAppId;
CREATE OR REPLACE VIEW bal_updaterule AS SELECT FId AS id, FId AS fid, FType AS devtype, FMasterId AS masterid,
    FBizappId AS bizappid, FSourceEntityNumber AS sourceentitynumber FROM T_BAL_UpdateRuleDesign;
