/*
 * Stand-in of the host platform's metadata DAO. The design of a form is a bos_formmeta row
 * (t_meta_formdesign, its metadata as JSON in data), of an entity a bos_entitymeta row
 * (t_meta_entitydesign). A save stores both and publishes them through a new instance of the
 * plug-in class named by the setting metadata.daoPlugIn: setDesignMeta and
 * clearRootChildenParentId before storing, then save, saveRuntimeMeta, builderSchemaAfterSave;
 * its build errors make the result {success, errors}. The published rows (RuntimeFormMeta,
 * RuntimeEntityMeta) are what readMeta (with the plug-in's fillMetaTerm) and the entity types of
 * forms are read from.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostSettings;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MetadataDao {

    public static final String FORM_DESIGN = "bos_formmeta";

    public static final String ENTITY_DESIGN = "bos_entitymeta";

    private static IMetadataDaoPlugIn newPlugIn() {
        try {
            return (IMetadataDaoPlugIn) Class.forName(HostSettings.get("metadata.daoPlugIn", "")).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("metadata DAO plug-in: " + e);
        }
    }

    /** Stores and publishes a form and its entity; answers {success, errors}. */
    public static Map<String, Object> save(FormMetadata form, EntityMetadata entity) {
        IMetadataDaoPlugIn plugIn = newPlugIn();
        AbstractMetadata[] metas = entity == null ? new AbstractMetadata[]{form} : new AbstractMetadata[]{form, entity};
        for (AbstractMetadata meta : metas) {
            DesignMeta designMeta = new DesignMeta();
            designMeta.setBizappId(meta.getBizappId());
            plugIn.setDesignMeta(meta, designMeta);
            plugIn.clearRootChildenParentId(meta);
            storeDesign(meta, designMeta.isTemplate());
        }
        plugIn.save(metas);
        plugIn.saveRuntimeMeta(metas);
        plugIn.builderSchemaAfterSave();
        List<ErrorInfo> errors = new ArrayList<>(plugIn.getBuildErrors(metas));
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.stream().noneMatch(e -> e.getLevel() == 2));
        result.put("errors", errors);
        return result;
    }

    private static void storeDesign(AbstractMetadata meta, boolean template) {
        boolean form = meta instanceof FormMetadata;
        String entity = form ? FORM_DESIGN : ENTITY_DESIGN;
        DynamicObject row = BusinessDataServiceHelper.loadSingle(meta.getId(), entity);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("id", meta.getId());
        }
        row.set("number", meta.getKey());
        row.set("name", meta.getName());
        row.set("bizappid", meta.getBizappId());
        row.set("modeltype", meta.getModelType());
        row.set("istemplate", template);
        row.set("data", MetadataSerializer.toJson(meta));
        if (form) {
            row.set("parentid", meta.getParentId());
            row.set("type", meta.getDevType() == null ? "0" : meta.getDevType());
            row.set("masterid", meta.getMasterId());
            row.set("isv", meta.getIsvSign());
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @SuppressWarnings("unchecked")
    static <T extends AbstractMetadata> T readDesign(String id, MetaCategory category) {
        DynamicObject row = QueryServiceHelper.queryOne(category == MetaCategory.Form ? FORM_DESIGN : ENTITY_DESIGN, "data",
                new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        Class<? extends AbstractMetadata> type = category == MetaCategory.Form ? FormMetadata.class : EntityMetadata.class;
        return (T) MetadataSerializer.fromJson(row.getString("data"), type);
    }

    /** The designer's map of a form: {id, formmeta, entitymeta}; null for an unknown form. */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        FormMetadata form = readDesign(id, MetaCategory.Form);
        if (form == null) {
            return null;
        }
        Map<String, Object> content = new HashMap<>();
        content.put("id", id);
        content.put("formmeta", MetadataSerializer.toMap(form));
        EntityMetadata entity = form.getEntityId() == null ? null : readDesign(form.getEntityId(), MetaCategory.Entity);
        if (entity != null) {
            content.put("entitymeta", MetadataSerializer.toMap(entity));
        }
        return content;
    }

    /** The published metadata of a form or entity; null when it is not published. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        boolean form = category == MetaCategory.Form;
        DynamicObject row = QueryServiceHelper.queryOne(form ? "RuntimeFormMeta" : "RuntimeEntityMeta", "data",
                new QFilter[]{new QFilter("id", "=", id), new QFilter("type", "=", EntityMetadata.RUNTIME_TYPE_ENTITY)});
        if (row == null) {
            return null;
        }
        Class<? extends AbstractMetadata> type = form ? FormMetadata.class : EntityMetadata.class;
        AbstractMetadata meta = MetadataSerializer.fromJson(row.getString("data"), type);
        newPlugIn().fillMetaTerm(meta, OrmUtils.getDataEntityType(form ? DesignFormMeta.class : DesignEntityMeta.class), true,
                new ArrayList<>(List.of(id)));
        if (form && ((FormMetadata) meta).getEntityId() != null) {
            EntityMetadata entity = (EntityMetadata) readMeta(((FormMetadata) meta).getEntityId(), MetaCategory.Entity);
            if (entity != null) {
                ((FormMetadata) meta).bindEntityMetadata(entity);
            }
        }
        return meta;
    }

    /** The runtime type of a published entity, by number; null when there is none. */
    public static MainEntityType readDataEntityType(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("RuntimeEntityMeta", "data",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("type", "=", EntityMetadata.RUNTIME_TYPE_ENTITY)});
        return row == null ? null : MetadataSerializer.fromJson(row.getString("data"), EntityMetadata.class).buildDataEntityType();
    }

    /** Unpublishes a form through the plug-in and removes its design and published rows. */
    public static void delete(String id) {
        IMetadataDaoPlugIn plugIn = newPlugIn();
        plugIn.delete(id);
        for (String entity : new String[]{FORM_DESIGN, ENTITY_DESIGN, "RuntimeFormMeta", "RuntimeEntityMeta"}) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", id)});
        }
    }

    public static String getNumberById(String id) {
        DynamicObject row = QueryServiceHelper.queryOne(FORM_DESIGN, "number", new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getString("number");
    }

    public static Boolean checkNumber(String number) {
        return QueryServiceHelper.exists(FORM_DESIGN, new QFilter[]{new QFilter("number", "=", number)});
    }

    /** The names of the elements in other languages; this stand-in keeps the names in the metadata itself. */
    public static Map<String, Map<String, Object>> loadFullMetaTerm(IDataEntityType designerMetaType, String id, String[] otherIds) {
        return new HashMap<>();
    }
}
