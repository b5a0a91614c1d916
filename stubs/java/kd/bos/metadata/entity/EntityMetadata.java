/*
 * Stand-in for the platform: an entity's metadata, its id, app and root entity, a bean.
 */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private String id;
    private String bizappId;
    private MainEntity rootEntity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public MainEntity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(MainEntity rootEntity) {
        this.rootEntity = rootEntity;
    }
}
