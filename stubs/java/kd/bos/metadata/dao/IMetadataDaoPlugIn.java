/*
 * Stand-in for the platform: the DAO plug-in of a model type, called by MetadataWriter and
 * MetadataReader.
 */
package kd.bos.metadata.dao;

import java.util.HashSet;

import kd.bos.metadata.AbstractMetadata;

public interface IMetadataDaoPlugIn {

    HashSet<String> loadDisableExtend(HashSet<String> extObjectIds);

    void save(AbstractMetadata[] metadatas);

    void afterReadMeta(AbstractMetadata meta);

    void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas);

    void delete(String id);
}
