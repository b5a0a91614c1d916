/*
 * Stand-in for the platform's metadata store: saves and deletes the design rows of a model type
 * and hands on to the DAO plug-in that the module registers for it in
 * "metadata-dao-plugins.properties".
 */
package kd.bos.metadata.dao;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.AbstractMetadata;

public class MetadataWriter {

    private static final Properties PLUG_INS = new Properties();

    static {
        try (InputStream in = MetadataWriter.class.getResourceAsStream("/metadata-dao-plugins.properties")) {
            PLUG_INS.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private final IMetadataDaoPlugIn plugIn;

    public MetadataWriter(String modelType) {
        this.plugIn = createPlugIn(modelType);
    }

    static IMetadataDaoPlugIn createPlugIn(String modelType) {
        try {
            return (IMetadataDaoPlugIn) Class.forName(PLUG_INS.getProperty(modelType)).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("no DAO plug-in for model type " + modelType, e);
        }
    }

    public Map<String, Object> save(AbstractMetadata[] metas) {
        try (TXHandle tx = TX.required("MetadataWriter.save")) {
            try {
                for (AbstractMetadata meta : metas) {
                    Object designRow = meta.buildDesignRow();
                    IDataEntityType type = OrmUtils.getDataEntityType(designRow.getClass());
                    BusinessDataWriter.delete(type, new Object[] {meta.getId()});
                    BusinessDataWriter.save(type, new Object[] {designRow});
                }
                plugIn.save(metas);
                plugIn.saveRuntimeMeta(false, metas);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    public void delete(String id, IDataEntityType designType, IDataEntityType designTypeL) {
        plugIn.delete(id);
        BusinessDataWriter.delete(designType, new Object[] {id});
        BusinessDataWriter.delete(designTypeL, new Object[] {id});
    }

    public void rebuildRuntimeMeta(AbstractMetadata[] metas) {
        plugIn.saveRuntimeMeta(false, metas);
    }
}
