/*
 * Set features with withFeature, which adds to those already set, then call build; each build
 * walks the root entity's items again and returns a new list. Fields become nodes at once, while
 * each entry entity goes through addEntry, which either groups its fields under one node or lays
 * them out flat beside the root fields. The one feature set drives node keys, attachment children
 * and node types in fieldNode and typeOf.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.property.AttachmentProp;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

/**
 * The field tree of a form: the fields of its root entity, then its detail tables. Features:
 * IncludePK puts the key first; GroupContainer shows a detail table as a node with its fields as
 * children (else its fields come flat as "table.field"); AttachmentDetail gives attachment
 * fields their name, size and url; UseRealType types a node by its field class instead of
 * "field".
 */
public class FieldTreeBuilder {

    public enum Feature {
        IncludePK, GroupContainer, AttachmentDetail, UseRealType
    }

    private final FormMetadata formMeta;

    private final Set<Feature> features = EnumSet.noneOf(Feature.class);

    public FieldTreeBuilder(FormMetadata formMeta) {
        this.formMeta = formMeta;
    }

    public FieldTreeBuilder withFeature(Feature[] features) {
        this.features.addAll(Arrays.asList(features));
        return this;
    }

    public List<ShowColumnInfo> build() {
        EntityMetadata entityMeta = formMeta.getEntityMetadata();
        List<ShowColumnInfo> tree = new ArrayList<>();
        // The key node, with key "id", comes before every field.
        if (features.contains(Feature.IncludePK)) {
            tree.add(new ShowColumnInfo("id", "ID", "pk"));
        }
        entityMeta.createIndex();
        // Items that are neither fields nor entry entities are left out of the tree.
        for (EntityItem<?> item : entityMeta.getRootEntity().getItems()) {
            if (item instanceof Field) {
                tree.add(fieldNode((Field<?>) item, ""));
            } else if (item instanceof EntryEntity) {
                addEntry(tree, (Entity<?, ?>) item);
            }
        }
        return tree;
    }

    private void addEntry(List<ShowColumnInfo> tree, Entity<?, ?> entry) {
        List<ShowColumnInfo> fields = new ArrayList<>();
        // Grouped fields keep their bare key, since the group node names the table; flat ones
        // carry it, e.g. "entry1.qty".
        String prefix = features.contains(Feature.GroupContainer) ? "" : entry.getKey() + ".";
        // Only fields of the table are taken; an entity inside it is not shown.
        for (EntityItem<?> item : entry.getItems()) {
            if (item instanceof Field) {
                fields.add(fieldNode((Field<?>) item, prefix));
            }
        }
        if (features.contains(Feature.GroupContainer)) {
            ShowColumnInfo group = new ShowColumnInfo(entry.getKey(), String.valueOf(entry.getName()), typeOf(entry));
            group.setChildren(fields);
            tree.add(group);
        } else {
            tree.addAll(fields);
        }
    }

    private ShowColumnInfo fieldNode(Field<?> field, String prefix) {
        ShowColumnInfo node = new ShowColumnInfo(prefix + field.getKey(), String.valueOf(field.getName()), typeOf(field));
        // An attachment field gets three text children keyed from its own key, e.g.
        // "entry1.att.name", "entry1.att.size" and "entry1.att.url" in the flat layout.
        if (features.contains(Feature.AttachmentDetail) && field.createDynamicProperty() instanceof AttachmentProp) {
            for (String detail : new String[]{"name", "size", "url"}) {
                node.getChildren().add(new ShowColumnInfo(node.getKey() + "." + detail, detail, "text"));
            }
        }
        return node;
    }

    private String typeOf(EntityItem<?> item) {
        if (features.contains(Feature.UseRealType)) {
            // The class's simple name in lower case, e.g. "EntryEntity" gives "entryentity";
            // without the feature a table node is "entry".
            return item.getClass().getSimpleName().toLowerCase();
        }
        return item instanceof Field ? "field" : "entry";
    }
}
