/*
 * Describes a balance table's root entity and turns it into the rows stored for it.
 * buildBalanceInfoMeta gathers each field item's key and column into a JSON object and copies the
 * table-level settings into a RuntimeBalanceInfoMeta. buildBalanceInfoMetaL builds the single name
 * row. Both take their id from the EntityMetadata passed in, so the info row and its name row
 * share it. The four balance settings are plain properties, and they must be set before building
 * because the builder copies them as they stand.
 */
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * The root entity of a balance table. Its key is the balance table's number.
 */
public class BalanceEntity extends MainEntity {

    private String balanceType;
    private String snapshotPolicy;
    private String updatePolicy;
    private String pluginClass;

    /**
     * The stored info of this balance table. fieldsXML is a JSON object of each field's key and
     * its column, e.g. {"qty":"fqty"}. The statuses are left for the caller to fill.
     */
    public RuntimeBalanceInfoMeta buildBalanceInfoMeta(EntityMetadata entityMeta) {
        // Keyed by field key, so two items with the same key leave only the last one's column.
        // Items that are not Fields are skipped, so with no fields the text is an empty object.
        JSONObject fields = new JSONObject();
        for (EntityItem<?> item : getItems()) {
            if (item instanceof Field) {
                fields.put(item.getKey(), ((Field<?>) item).getFieldName());
            }
        }
        RuntimeBalanceInfoMeta info = new RuntimeBalanceInfoMeta();
        // The id comes from the entity metadata rather than this entity, and it is the same id the
        // name row gets.
        info.setId(entityMeta.getId());
        info.setNumber(getKey());
        info.setBizAppId(entityMeta.getBizappId());
        info.setBalanceType(balanceType);
        info.setTableName(getTableName());
        info.setSnapshotPolicy(snapshotPolicy);
        info.setUpdatePolicy(updatePolicy);
        info.setFieldsXML(fields.toJSONString());
        info.setPluginClass(pluginClass);
        return info;
    }

    /**
     * Always a one-element list holding the name row for the entity metadata's id.
     */
    public List<RuntimeBalanceInfoMetaL> buildBalanceInfoMetaL(EntityMetadata entityMeta) {
        RuntimeBalanceInfoMetaL infoL = new RuntimeBalanceInfoMetaL();
        infoL.setId(entityMeta.getId());
        infoL.setName(getName());
        return Collections.singletonList(infoL);
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public void setSnapshotPolicy(String snapshotPolicy) {
        this.snapshotPolicy = snapshotPolicy;
    }

    public String getUpdatePolicy() {
        return updatePolicy;
    }

    public void setUpdatePolicy(String updatePolicy) {
        this.updatePolicy = updatePolicy;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }
}
