/*
 * Stand-in for the platform: the DAO plug-in of form metadata, with empty hooks and the platform's
 * form-save sequence as one method.
 */
package kd.bos.metadata.dao;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class FormmetaDaoPlugin {

    /** The platform's save sequence: before; the transaction's end inside it; after; the schema. */
    public void save(FormMetadata formMeta, EntityMetadata entityMeta) {
        beforeTransaction(formMeta, entityMeta);
        try (TXHandle tx = TX.required("FormmetaDaoPlugin.save")) {
            try {
                endTransaction(formMeta, entityMeta);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        afterTransaction(formMeta, entityMeta);
        builderSchemaAfterSave();
    }

    public void delete(String id) {
    }

    protected void beforeTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
    }

    protected void endTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
    }

    protected void afterTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
    }

    public void builderSchemaAfterSave() {
    }
}
