/*
 * Saves balance table metadata through BalanceFormMetaDaoPlugin and checks the rows and tables
 * that result. These are the info and name rows, one version row per save, the snapshot tables and
 * their columns, and the diff recorded when a table changes. The last test checks the version rows
 * that enable, disable and save add through BalVerHandle. Every test builds its metadata with
 * balance, which always uses key bal_stock and id bal_1. Every save within a test therefore refers
 * to the same balance table.
 */
package kd.bos.metadata.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.balance.BizDataType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

class BalanceTableTest extends BalanceDbTest {

    private static final String COLUMNS = "select column_name from information_schema.columns where table_name = ? order by ordinal_position";

    /**
     * Key, name, id and app are fixed, so only the table name, the snapshot policy and the fields
     * vary between saves.
     */
    private static EntityMetadata balance(String tableName, String snapshotPolicy, BalanceDecimalField... fields) {
        BalanceEntity entity = new BalanceEntity();
        entity.setKey("bal_stock");
        entity.setName("库存余额");
        entity.setTableName(tableName);
        entity.setBalanceType("1");
        entity.setSnapshotPolicy(snapshotPolicy);
        entity.getItems().addAll(Arrays.asList(fields));
        EntityMetadata meta = new EntityMetadata();
        meta.setId("bal_1");
        meta.setBizappId("app_im");
        meta.setRootEntity(entity);
        return meta;
    }

    private static BalanceDecimalField field(String key, String fieldName, BizDataType type) {
        BalanceDecimalField field = new BalanceDecimalField();
        field.setKey(key);
        field.setFieldName(fieldName);
        // Stores the enum's number, not its name, as the field's biz data type.
        field.setBizDataType(type.getNumber());
        return field;
    }

    private static void save(EntityMetadata meta) {
        new BalanceFormMetaDaoPlugin().save(new FormMetadata(), meta);
    }

    @Test
    void saveStoresInfoNewVersionAndSnapshotTables() {
        // Needed for the later assertion that the version row's info reports bizappid "im" for
        // app_im.
        sql("insert into bos_devportal_bizapp (id, number) values ('app_im', 'im')");
        save(balance("t_bal_stock", "1", field("qty", "fqty", BizDataType.OCC), field("price", "fprice", BizDataType.COVER)));

        assertEquals(Arrays.asList("bal_stock|t_bal_stock|7"), col("select FNumber || '|' || FTableName || '|' || FModifierId from T_BAL_BalanceInfo where FId = 'bal_1'"));
        assertEquals("fqty", json("select FFieldsXML from T_BAL_BalanceInfo").getString("qty"));
        assertEquals(Arrays.asList("库存余额"), col("select FName from T_BAL_BalanceInfo_L where FId = 'bal_1'"));
        // The first save of a balance is expected as deftype B with no data risk, created by user
        // 7.
        assertEquals(Arrays.asList("bal_stock|B|0|7"), col("select fbal || '|' || fdeftype || '|' || fdatarisk || '|' || fcreater from T_BAL_BALANCE_VER"));
        assertEquals("im", json("select fbalinfo_tag from T_BAL_BALANCE_VER").getString("bizappid"));
        // occurred fields get a "_sp" column, cover fields are copied; "_tp" adds four flags
        assertEquals(Arrays.asList("FID", "FPERIOD", "FQTY_SP", "FPRICE"), col(COLUMNS, "T_BAL_STOCK_SP"));
        assertEquals(Arrays.asList("FID", "FPERIOD", "FQTY_SP", "FPRICE", "FREADTYPE", "FMOVETYPE", "FCOVERFLAG", "FSYNC"),
            col(COLUMNS, "T_BAL_STOCK_TP"));
    }

    @Test
    void modifiedSaveRecordsBaseAndDimensionDiffsAndKeepsStatus() {
        save(balance("t_bal_stock", "1", field("qty", "fqty", BizDataType.OCC), field("price", "fprice", BizDataType.COVER)));
        // Set by hand so the test can check that the second save keeps the status.
        sql("update T_BAL_BalanceInfo set FSysStatus = '1'");
        // Marks bal_stock as having occurred data, which the tests expect before any change is
        // flagged as a data risk.
        sql("insert into t_bal_occurred_dbs (fbal) values ('bal_stock')");
        save(balance("t_bal_stock2", "2", field("qty", "fqty2", BizDataType.OCC), field("amount", "famount", BizDataType.OCC)));

        JSONObject defInfo = json("select fdefinfo_tag from T_BAL_BALANCE_VER order by FID");
        assertEquals("F", defInfo.getString("deftype"));
        assertTrue(defInfo.getBooleanValue("datarisk"));
        // Changing the table name is marked risky; changing the snapshot policy is not.
        assertEquals(Arrays.asList("snapshotpolicy:1>2", "tablename:t_bal_stock>t_bal_stock2!"), defs(defInfo, "base_defs"));
        // Dimension diffs compare field keys. A new key has an empty old value, a dropped key has
        // an empty new value, and a changed column shows both; all three are risky here.
        assertEquals(Arrays.asList("amount:>famount!", "price:fprice>!", "qty:fqty>fqty2!"), defs(defInfo, "dim_defs"));
        assertEquals(Arrays.asList("1"), col("select FSysStatus from T_BAL_BalanceInfo"));
        // The new snapshot table gets a column for each of the two occurred fields and none for
        // the dropped price field.
        assertEquals(Arrays.asList("FID", "FPERIOD", "FQTY2_SP", "FAMOUNT_SP"), col(COLUMNS, "T_BAL_STOCK2_SP"));
    }

    @Test
    void dataRiskNeedsOccurredDataAndARiskyChange() {
        save(balance("t_bal_stock", "1", field("qty", "fqty", BizDataType.OCC)));
        // This save changes the table name before any occurred data exists, so it is expected to
        // carry no risk.
        save(balance("t_bal_stock2", "1", field("qty", "fqty", BizDataType.OCC)));
        sql("insert into t_bal_occurred_dbs (fbal) values ('bal_stock')");
        // With occurred data present but the same table name and fields, the policy change alone
        // is expected to give no risk.
        save(balance("t_bal_stock2", "2", field("qty", "fqty", BizDataType.OCC)));

        // Expected versions: B0 for the first save, then F0 for each of the two later saves.
        assertEquals(Arrays.asList("B0", "F0", "F0"), col("select fdeftype || fdatarisk from T_BAL_BALANCE_VER order by FID"));
    }

    @Test
    void deleteRemovesInfoAndNameRows() {
        save(balance("t_bal_stock", "1", field("qty", "fqty", BizDataType.OCC)));
        new BalanceFormMetaDaoPlugin().delete("bal_1");

        assertEquals(Collections.emptyList(), col("select FId from T_BAL_BalanceInfo union all select FId from T_BAL_BalanceInfo_L"));
    }

    @Test
    void enableAndDisableRecordVersions() {
        save(balance("t_bal_stock", "1", field("qty", "fqty", BizDataType.OCC)));
        sql("insert into t_bal_occurred_dbs (fbal) values ('bal_stock')");
        BalVerHandle handle = new BalVerHandle();
        // The expected rows show that enable adds a C row and disable adds a D row, both risky
        // since occurred data exists, while save through this handle adds no row.
        handle.trySaveBalVer4Op("enable", Arrays.asList("bal_stock"));
        handle.trySaveBalVer4Op("disable", Arrays.asList("bal_stock"));
        handle.trySaveBalVer4Op("save", Arrays.asList("bal_stock"));

        assertEquals(Arrays.asList("B0", "C1", "D1"), col("select fdeftype || fdatarisk from T_BAL_BALANCE_VER order by FID"));
        // The newest version row, from disable, still reports the table's name in its info.
        assertEquals("t_bal_stock", json("select fbalinfo_tag from T_BAL_BALANCE_VER order by FID").getString("tablename"));
    }
}
