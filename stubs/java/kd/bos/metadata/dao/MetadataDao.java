/*
 * Stand-in for the platform: reads the entity metadata that modules ship as resources:
 * "metadata/entities.properties" maps each number to an id, "metadata/<id>.xml" holds the
 * metadata as java.beans XML.
 */
package kd.bos.metadata.dao;

import java.io.InputStream;
import java.util.Properties;

public class MetadataDao {

    /** The id of the shipped metadata with this number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        try (InputStream in = MetadataDao.class.getResourceAsStream("/metadata/entities.properties")) {
            Properties ids = new Properties();
            ids.load(in);
            return ids.getProperty(number);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return MetadataReader.readXml(MetadataDao.class.getResourceAsStream("/metadata/" + id + ".xml"));
    }
}
