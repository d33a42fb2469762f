/*
 * Wraps the runtime entity type cache and the form meta table for no-code forms: getting a form's
 * type, testing that it exists, and resolving dotted field paths across entries, references and
 * attachments. findProperty walks the path, switching to the entity type each segment leads to
 * before looking up the last one. The user and org entity numbers let reference fields be tested
 * for those two targets.
 */
package kd.bos.nocode.utils;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Entity types of no-code forms.
 */
public class NcEntityTypeUtil {

    public static final String USER_ENTITY = "bos_user";

    public static final String ORG_ENTITY = "bos_org";

    /** Whether a reference field points at the users. */
    public static boolean isRefBillOfUser(String entityId) {
        return USER_ENTITY.equalsIgnoreCase(entityId);
    }

    /** Whether a reference field points at the organisations. */
    public static boolean isRefBillOfOrg(String entityId) {
        return ORG_ENTITY.equalsIgnoreCase(entityId);
    }

    /** The entity of the files of an attachment field ("field.fbasedataid.name"). */
    public static final String ATTACHMENT_ENTITY = "bd_attachment";

    /**
     * The property a dotted path names (case ignored), or null: "prop", "entry.prop" through an
     * entry, "ref.prop" through a reference to another entity or form, "att.fbasedataid.prop" through an
     * attachment field to its files.
     */
    public static IDataEntityProperty findProperty(MainEntityType type, String path) {
        if (type == null || path == null) {
            return null;
        }
        String[] parts = path.trim().split("\\.");
        DynamicObjectType current = type;
        // Every part but the last must lead to another entity type; the last part is then looked
        // up in the type reached.
        for (int i = 0; i < parts.length - 1; i++) {
            DynamicProperty p = current.getProperty(parts[i]);
            if (p instanceof EntryProp) {
                current = ((EntryProp) p).getItemType();
            } else if (p instanceof BasedataProp) {
                current = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else if (p instanceof INoCodeRefBillProp) {
                current = EntityMetadataCache.getDataEntityType(((INoCodeRefBillProp) p).getBillEntityId());
            } else if (p instanceof AttachmentProp && "fbasedataid".equalsIgnoreCase(parts[i + 1])) {
                current = EntityMetadataCache.getDataEntityType(ATTACHMENT_ENTITY);
                i++;
            } else {
                return null;
            }
        }
        return current.getProperty(parts[parts.length - 1]);
    }

    public static MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    /** Whether the entity has a property of that name (case ignored). */
    public static boolean existProperty(BillEntityType type, String name) {
        // True only when getProperty finds one; a null type throws NullPointerException.
        return type.getProperty(name) != null;
    }

    /** The runtime entity type of a form. */
    public static MainEntityType getMainEntityType(String formId) {
        // Same cache lookup as getDataEntityType.
        return EntityMetadataCache.getDataEntityType(formId);
    }

    /** Whether the form exists. */
    public static boolean isFormExist(String formId) {
        // Matched by id only, so a form number does not count.
        return QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("id", "=", formId)});
    }

    /** The number of the entity that holds a form's records: the form's number (its id when unknown). */
    public static String getRealBillEntityNumber(String formId) {
        String number = MetadataDao.getNumberById(formId);
        // When no number is found for that id, the id itself is used as the entity number.
        return number == null ? formId : number;
    }

    /**
     * A formula of the designer as it runs. Fields have the same keys in the designer and at run
     * time, so it is the same text.
     */
    public static String getRuntimeExpression(String formula) {
        return formula;
    }

    public static Collection<String> queryTemplateAppIds() {
        // Same set as NoCodeTemplateUtil.queryTemplateAppIds, queried again on each call.
        return NoCodeTemplateUtil.queryTemplateAppIds();
    }
}
