/*
 * Stand-in of the host platform: what the metadata DAO calls on its plug-in while it saves,
 * publishes, reads and deletes metadata (see MetadataDao).
 */
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.exception.ErrorInfo;

public interface IMetadataDaoPlugIn {

    void clearRootChildenParentId(AbstractMetadata metadata);

    void setDesignMeta(AbstractMetadata metadata, DesignMeta designMeta);

    void save(AbstractMetadata[] metadatas);

    void saveRuntimeMeta(AbstractMetadata[] metadatas);

    default void builderSchemaAfterSave() {
    }

    default List<ErrorInfo> getBuildErrors(AbstractMetadata[] metadatas) {
        return List.of();
    }

    default void delete(String id) {
    }

    default void fillMetaTerm(AbstractMetadata meta, IDataEntityType designerMetaType, boolean runtime, List<String> ids) {
    }

    default void setAppGroup(String appGroup) {
    }
}
