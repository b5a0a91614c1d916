/*
 * Stand-in for the platform: a piece of metadata, stored by MetadataWriter as the design row that
 * it builds itself and served by the DAO plug-in of its model type.
 */
package kd.bos.metadata;

public abstract class AbstractMetadata {

    private String id;
    private String number;
    private String devType;
    private String isv;
    private String masterId;
    private String bizappId;
    private int subSysId;

    public abstract String getModelType();

    /** The design row to store: a row bean that names its table. */
    public abstract Object buildDesignRow();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public int getSubSysId() {
        return subSysId;
    }

    public void setSubSysId(int subSysId) {
        this.subSysId = subSysId;
    }
}
