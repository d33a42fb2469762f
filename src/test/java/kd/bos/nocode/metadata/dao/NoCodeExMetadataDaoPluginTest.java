/*
 * Saves no-code form and entity metadata through MetadataDao and checks what the publish leaves in
 * the meta database, the published form and the entity cache. Forms are built from JSON templates
 * by save, and rows are counted with count. The tests cover a save repeated twice, a save whose
 * field keys clash and so fails the build, and a delete after a save.
 */
package kd.bos.nocode.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConAp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Publishing no-code forms through the metadata DAO, which runs the plug-in. */
class NoCodeExMetadataDaoPluginTest {

    /** A form with a text field and a detail table with one field; fieldKey is the text field's key. */
    private static Map<String, Object> save(String id, String fieldKey) {
        // The template uses single quotes and is turned into JSON by replacing them with double
        // quotes. Every upper-case "ID" then becomes the form id, so "t_nc_ID" becomes
        // "t_nc_orders1", while the key "Id" is untouched because the match is case-sensitive.
        JSONObject form = JSON.parseObject(("{'Id':'ID','Key':'ID','EntityId':'ID','ModelType':'NoCodeModel','Name':{'zh_CN':'Orders'},"
                + "'Items':[{'_Type_':'BillFormAp','Id':'ap0','Key':'ID'},{'_Type_':'NoCodeEntryAp','Id':'ap1','Key':'lines','ParentId':'ap0'}]}")
                .replace('\'', '"').replace("ID", id));
        // The root entity owns the text field f1 and the entry entity "lines", which owns field
        // "qty". Passing "qty" as fieldKey therefore gives two fields the same key.
        JSONObject entity = JSON.parseObject(("{'Id':'ID','Key':'ID','ModelType':'NoCodeModel','Items':["
                + "{'_Type_':'NoCodeBillEntity','Id':'e0','Key':'ID','TableName':'t_nc_ID','Name':{'zh_CN':'Orders'}},"
                + "{'_Type_':'Field','Id':'f1','Key':'FIELD','FieldName':'ftitle','ParentId':'e0'},"
                + "{'_Type_':'NoCodeEntryEntity','Id':'e1','Key':'lines','TableName':'t_nc_ID_lines','ParentId':'e0'},"
                + "{'_Type_':'Field','Id':'f2','Key':'qty','FieldName':'fqty','ParentId':'e1'}]}")
                .replace('\'', '"').replace("ID", id).replace("FIELD", fieldKey));
        // The answer map holds "success" and, when that is false, "errors" as a list of ErrorInfo.
        return MetadataDao.save(MetadataSerializer.fromMap(form, FormMetadata.class), MetadataSerializer.fromMap(entity, EntityMetadata.class));
    }

    private static long count(String sql, Object... params) {
        // Reads the first column of the first row, and gives 0 when the query returns no row.
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void aSavedFormIsPublishedWithItsTablesOnce() {
        // The same form is saved twice, so the row counts below show that republishing adds no
        // duplicate registration.
        for (int i = 0; i < 2; i++) {
            assertEquals(true, save("orders1", "title").get("success"));
        }
        assertEquals(1, count("select count(*) from T_META_MAINENTITYINFO where FID = ?", "orders1"));
        // Two live entity rows, one for the root table and one for the "lines" entry table.
        assertEquals(2, count("select count(*) from T_META_ENTITYINFO where FID = ? and FISDELETED = false", "orders1"));
        // The lock-status field, which the template does not contain, appears as a column named
        // "F" followed by the upper-cased key.
        assertEquals(1, count("select count(*) from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'T_NC_ORDERS1' and COLUMN_NAME = ?",
                "F" + WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY.toUpperCase()));
        assertEquals(1, count("select count(*) from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'T_NC_ORDERS1_LINES' and COLUMN_NAME = 'FQTY'"));

        FormMetadata published = (FormMetadata) MetadataDao.readMeta("orders1", MetaCategory.Form);
        // The template has no NoCodeAdvConAp, so the single one found here was added by the
        // publish.
        assertEquals(1, published.getItems().stream().filter(NoCodeAdvConAp.class::isInstance).count());
        assertEquals(5, published.getEntityMetadata().getRootEntity().getOperations().size());

        MainEntityType type = EntityMetadataCache.getDataEntityType("orders1");
        assertEquals("t_nc_orders1", type.getAlias());
        assertNotNull(type.getProperty(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY));
        assertTrue(type.getProperty("lines") instanceof EntryProp);
    }

    @Test
    void aBuildErrorStopsThePublish() {
        // The text field takes the key "qty", which the entry field already uses.
        Map<String, Object> result = save("orders2", "qty");
        assertFalse((Boolean) result.get("success"));
        // The first error is checked to have level 2.
        assertEquals(2, ((List<ErrorInfo>) result.get("errors")).get(0).getLevel());
        // No main entity row exists for the form, so the failed build registered nothing.
        assertEquals(0, count("select count(*) from T_META_MAINENTITYINFO where FID = ?", "orders2"));
    }

    @Test
    void aDeletedFormIsUnregisteredAndItsTablesNumberedFromOne() {
        save("orders3", "title");
        // Two entity rows numbered 1 and 2 give a sum of 3.
        assertEquals(3, count("select sum(FSEQ) from T_META_ENTITYINFO where FID = ?", "orders3"));
        MetadataDao.delete("orders3");
        assertEquals(0, count("select count(*) from T_META_MAINENTITYINFO where FID = ?", "orders3"));
        assertEquals(0, count("select count(*) from T_META_ENTITYINFO where FID = ? and FISDELETED = false", "orders3"));
    }
}
