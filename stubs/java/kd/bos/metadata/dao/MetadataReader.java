/*
 * Stand-in for the platform's metadata store: reads a design row's data (java.beans XML) back
 * into metadata and lets the DAO plug-in of its model type complete it.
 */
package kd.bos.metadata.dao;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;

public class MetadataReader {

    /** The metadata of the design row with this id, or null when there is none. */
    public AbstractMetadata readMeta(String id, IDataEntityType designType, boolean runtime, boolean baseMeta) {
        String data = DB.query(DBRoute.meta, "select FData from " + designType.getAlias() + " where FId = ?",
            new SqlParameter[] {new SqlParameter("FId", 12, id)}, rs -> rs.next() ? rs.getString(1) : null);
        if (data == null) {
            return null;
        }
        AbstractMetadata meta = (AbstractMetadata) readXml(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        MetadataWriter.createPlugIn(meta.getModelType()).afterReadMeta(meta);
        return meta;
    }

    /** The object that a java.beans XML document holds. */
    public static Object readXml(InputStream in) {
        try (XMLDecoder decoder = new XMLDecoder(in, null, e -> {
            throw new IllegalArgumentException(e.getMessage(), e);
        })) {
            return decoder.readObject();
        }
    }
}
