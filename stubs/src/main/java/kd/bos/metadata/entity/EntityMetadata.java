/*
 * Stand-in of the host platform: the metadata of an entity, its entities and fields; the first
 * main entity is the root.
 */
package kd.bos.metadata.entity;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.ObjectTypeRef;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.PermissionMeta;
import kd.bos.metadata.PublishAppMeta;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;

public class EntityMetadata extends AbstractMetadata {

    /** The type of the published row that holds the entity metadata. */
    public static final int RUNTIME_TYPE_ENTITY = 0;

    private List<EntityItem<?>> items = new ArrayList<>();

    private String oldKey;

    private String originAppNumber;

    private String dbRouteKey;

    @Override
    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void setItems(List<EntityItem<?>> items) {
        this.items = items;
    }

    @Transient
    public String getOldKey() {
        return oldKey;
    }

    public void setOldKey(String oldKey) {
        this.oldKey = oldKey;
    }

    public String getOriginAppNumber() {
        return originAppNumber;
    }

    public void setOriginAppNumber(String originAppNumber) {
        this.originAppNumber = originAppNumber;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Transient
    public MainEntity getRootEntity() {
        return (MainEntity) items.stream().filter(MainEntity.class::isInstance).findFirst().orElse(null);
    }

    @Transient
    public List<Entity<?, ?>> getEntitys() {
        return items.stream().filter(Entity.class::isInstance).map(i -> (Entity<?, ?>) i).collect(Collectors.toList());
    }

    public Field<?> getFieldById(String id) {
        return (Field<?>) items.stream().filter(i -> i instanceof Field && i.getId() != null && i.getId().equals(id))
                .findFirst().orElse(null);
    }

    @Override
    public void createIndex() {
        getEntitys().forEach(e -> e.getItems().clear());
        for (EntityItem<?> item : items) {
            getEntitys().stream().filter(e -> e != item && e.getId() != null && e.getId().equals(item.getParentId()))
                    .findFirst().ifPresent(e -> e.getItems().add(item));
        }
    }

    public RuntimeEntityMeta createRuntimeEntityMeta() {
        RuntimeEntityMeta meta = new RuntimeEntityMeta();
        meta.setId(getId());
        meta.setNumber(getKey());
        return meta;
    }

    /**
     * The published rows: one of type 0 holding the entity metadata. An item without a key, or a
     * key used twice, is a level-2 error.
     */
    public List<RuntimeEntityMeta> buildRuntimeMetadata(String version) {
        getBuildErrors().clear();
        Set<String> keys = new HashSet<>();
        for (EntityItem<?> item : items) {
            if (item.getKey() == null || item.getKey().isBlank() || !keys.add(item.getKey().toLowerCase(Locale.ROOT))) {
                addBuildError(String.format("标识“%s”为空或重复。", item.getKey()));
            }
        }
        createIndex();
        RuntimeEntityMeta meta = createRuntimeEntityMeta();
        meta.setType(RUNTIME_TYPE_ENTITY);
        meta.setKey(getKey());
        meta.setData(MetadataSerializer.toJson(this));
        meta.setVersion(version);
        List<RuntimeEntityMeta> metas = new ArrayList<>();
        metas.add(meta);
        return metas;
    }

    /** The runtime type of the entity's records. */
    public MainEntityType buildDataEntityType() {
        createIndex();
        return getRootEntity().createDataEntityType();
    }

    /** One permission item per operation of the root entity. */
    public List<PermissionMeta> buildPermissionMetas() {
        List<PermissionMeta> metas = new ArrayList<>();
        for (Operation operation : getRootEntity().getOperations()) {
            PermissionMeta meta = new PermissionMeta();
            meta.setId(getId() + "_" + operation.getKey());
            meta.setEntityTypeId(getId());
            meta.setOperationKey(operation.getKey());
            metas.add(meta);
        }
        return metas;
    }

    /** The entities this one references; this stand-in's fields reference none. */
    public List<ObjectTypeRef> buildObjectTypeRefs() {
        return new ArrayList<>();
    }

    public List<PublishAppMeta> buildPublishAppMetas() {
        return new ArrayList<>();
    }
}
