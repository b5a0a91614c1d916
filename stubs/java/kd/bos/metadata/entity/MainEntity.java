/*
 * Stand-in for the platform: the root entity of an entity's metadata, a bean.
 */
package kd.bos.metadata.entity;

public class MainEntity extends Entity<Object, EntityItem<?>> {

    private boolean template;

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
