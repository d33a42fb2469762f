/*
 * Static helpers over form metadata. They check whether a form exists by id (a bos_formmeta query)
 * or by number (delegated to MetadataDao), pick the reference-table items out of a designer
 * content map, and delete a form with its metadata, app links and tables. deleteForm reads the
 * entity metadata before deleting anything, because the tables it drops come from that read.
 */
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The forms of the apps: whether one exists, its reference tables, deleting it.
 */
public class FormMetadataUtils {

    public static boolean existByFormId(String formId) {
        return QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("id", "=", formId)});
    }

    public static boolean existByFormNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    /** The reference tables of a designer content (its NoCodeRefBillTable items). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getTableMetas(Map<String, Object> content) {
        List<Map<String, Object>> tables = new ArrayList<>();
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        if (entityMeta != null) {
            // Expects an Items list whenever entitymeta is present. Only items whose _Type_ is
            // exactly NoCodeRefBillTable are kept, in their original order.
            for (Map<String, Object> item : (List<Map<String, Object>>) entityMeta.get("Items")) {
                if ("NoCodeRefBillTable".equals(item.get("_Type_"))) {
                    tables.add(item);
                }
            }
        }
        return tables;
    }

    /**
     * Deletes a form: its registrations and metadata (through the metadata DAO), its place in the
     * app (function packet and menu) and its tables. Answers an error text, or "" when done.
     */
    public static String deleteForm(String formId, String appNumber) {
        try {
            // Read before the delete below, so the entity list, and with it the table names, is at
            // hand for the drops.
            EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
            MetadataDao.delete(formId);
            DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter[]{new QFilter("form", "=", formId)});
            DeleteServiceHelper.delete("bos_devportal_appmenu", new QFilter[]{new QFilter("formid", "=", formId)});
            // When the form had no entity metadata, the registrations are still deleted but no
            // table is dropped.
            if (entity != null) {
                // The DROP statements run outside the caller's transaction, as the DDL in
                // NoCodeAlterTableUtil does.
                try (TXHandle tx = TX.notSupported()) {
                    for (Entity<?, ?> table : entity.getEntitys()) {
                        // Entities with a null or blank table name are skipped.
                        if (table.getTableName() != null && !table.getTableName().isBlank()) {
                            DB.execute(DBRoute.meta, "DROP TABLE IF EXISTS " + table.getTableName());
                        }
                    }
                }
            }
            return "";
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
