-- The platform's own rows that the sample balance table and rules refer to.
MERGE INTO bos_devportal_bizapp (id, number) KEY (id) VALUES ('app_im', 'im');
MERGE INTO t_meta_entitydesign (FNumber, FSubsysId, FBizAppId) KEY (FNumber) VALUES ('im_purinbill', 30, 'app_im');
-- Occurred data of the balance table: later changes to it and its rules are a data risk.
INSERT INTO t_bal_occurred_dbs (fbal) VALUES ('bal_stock');
