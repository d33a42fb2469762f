/*
 * Stand-in of the host platform: the metadata of a form, its controls and the entity it is bound
 * to (entityId).
 */
package kd.bos.metadata.form;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;

public class FormMetadata extends kd.bos.metadata.AbstractMetadata {

    private String entityId;

    private List<ControlAp<?>> items = new ArrayList<>();

    private EntityMetadata entityMetadata;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }

    @Transient
    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    /** Binds the entity; each entry grid gets the entry of its key. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
        for (ControlAp<?> ap : items) {
            if (ap instanceof EntryAp) {
                ((EntryAp<?>) ap).bindEntry(entityMetadata.getItems().stream()
                        .filter(i -> i.getKey() != null && i.getKey().equalsIgnoreCase(ap.getKey()))
                        .findFirst().orElse(null));
            }
        }
    }

    @Transient
    public FormAp getRootAp() {
        return (FormAp) items.stream().filter(FormAp.class::isInstance).findFirst().orElse(null);
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    @Override
    public void createIndex() {
        items.stream().filter(ContainerAp.class::isInstance).forEach(ap -> ((ContainerAp<?>) ap).getItems().clear());
        for (ControlAp<?> ap : items) {
            items.stream().filter(p -> p instanceof ContainerAp && p.getId() != null && p.getId().equals(ap.getParentId()))
                    .findFirst().ifPresent(p -> ((ContainerAp<?>) p).getItems().add(ap));
        }
    }

    public void createIndex(boolean rebuild) {
        createIndex();
    }

    /** The published rows of the form: one, holding the form metadata. */
    public List<RuntimeFormMeta> buildRuntimeMetadata(String version) {
        getBuildErrors().clear();
        createIndex();
        RuntimeFormMeta meta = new RuntimeFormMeta();
        meta.setId(getId());
        meta.setNumber(getKey());
        meta.setKey(getKey());
        meta.setData(MetadataSerializer.toJson(this));
        meta.setVersion(version);
        List<RuntimeFormMeta> metas = new ArrayList<>();
        metas.add(meta);
        return metas;
    }

    /** The designer's content of the form and its entity: {id, formmeta, entitymeta}. */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> content = new HashMap<>();
        content.put("id", getId());
        content.put("formmeta", MetadataSerializer.toMap(this));
        if (entityMetadata != null) {
            content.put("entitymeta", MetadataSerializer.toMap(entityMetadata));
        }
        return content;
    }
}
