/*
 * Stand-in for the platform: a validator of an operation's data entities.
 */
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private List<String> messages;
    private boolean error = false;

    public String getOperateKey() {
        return operateKey;
    }

    public void initializeConfiguration() {
    }

    public abstract void validate();

    public void addMessage(ExtendedDataEntity dataEntity, String point, String message, ErrorLevel level) {
        error |= level == ErrorLevel.Error;
        messages.add(level + " " + dataEntity.getDataEntity().getPkValue() + " " + point + ": " + message);
    }

    /** What the platform does with a validator: adds its messages, and tells whether one is an Error. */
    public boolean run(String opKey, DynamicObject[] entities, List<String> messages) {
        this.operateKey = opKey;
        this.messages = messages;
        this.dataEntities = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            this.dataEntities[i] = new ExtendedDataEntity(entities[i]);
        }
        initializeConfiguration();
        validate();
        return error;
    }
}
