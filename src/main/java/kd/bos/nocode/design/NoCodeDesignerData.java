/*
 * Builds and saves the designer content of no-code forms: a map holding id, formmeta and
 * entitymeta, whose Items lists start with the root element. createBlankModel takes a deep copy of
 * a stored form or parses a built-in template, then rekey stamps the new number on the content,
 * both metas and their roots before the name and app are set. save lets the base designer save
 * first and, only on success, replaces the form's rows in bos_nc_reftable. The two instance flags
 * steer that step and stay set for later saves. generateTemplateMeta reuses rekey to turn template
 * content into a form bound to its entity.
 */
package kd.bos.nocode.design;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.dom4j.Element;

/**
 * The designer's side of no-code forms: the content {id, formmeta, entitymeta} of a new blank
 * form, of a copy of a form, or of a template; and its save, which also records the forms its
 * reference tables show (bos_nc_reftable).
 */
public class NoCodeDesignerData extends DesignerData {

    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";

    /**
     * Both flags start true and are changed only by their setters or by the three-argument save,
     * which leaves them set for later calls on the same instance.
     */
    private boolean saveTableMetas = true;

    private boolean syncTableMetas = true;

    /** Whether a save records the forms the form's reference tables show. */
    public void setSaveTableMetas(boolean saveTableMetas) {
        this.saveTableMetas = saveTableMetas;
    }

    /** Whether a save also drops the records of referenced forms that no longer exist. */
    public void setSyncTableMetas(boolean syncTableMetas) {
        this.syncTableMetas = syncTableMetas;
    }

    /**
     * The content of a new form: with isCopy a copy of the form srcFormId, else a blank form of
     * modelType (NoCodeModel: a bill with a number, a creator and a creation date; a custom page
     * otherwise). It is named name and belongs to the app bizappid.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        // The id becomes the number of the new form; rekey writes it over every id and key the
        // source carried.
        String id = (String) parameters.get("id");
        Object name = parameters.get("name");
        Map<String, Object> content;
        // Only a real Boolean true selects the copy path; a missing value or the string "true"
        // builds a blank form.
        if (Boolean.TRUE.equals(parameters.get("isCopy"))) {
            // The round trip through JSON text gives a new, editable map tree, so the edits below
            // never touch the loaded metadata.
            content = JSON.parseObject(JSON.toJSONString(
                    MetadataDao.loadDesignerMetadata((String) parameters.get("srcFormId"), "zh_CN")));
        } else {
            // The template is written with single quotes and turned into JSON here, so its text
            // must not contain an apostrophe of its own.
            content = JSON.parseObject(blankTemplate((String) parameters.get("modelType")).replace('\'', '"'));
        }
        // Rekeying comes before the names are set, and the copied form loses its source's number
        // everywhere rekey writes.
        rekey(content, id);
        for (String meta : new String[]{FORM_META, ENTITY_META}) {
            Map<String, Object> metaMap = (Map<String, Object>) content.get(meta);
            metaMap.put("Name", name);
            metaMap.put("BizappId", parameters.get("bizappid"));
            // Without a parentId, a copy keeps whatever ParentId its source had, and a blank form
            // has none.
            if (parameters.get("parentId") != null) {
                metaMap.put("ParentId", parameters.get("parentId"));
            }
            ((List<Map<String, Object>>) metaMap.get(ITEMS)).get(0).put("Name", name);
        }
        return content;
    }

    /**
     * Any model type other than "NoCodeModel", null included, gives the bare dynamic form. The
     * NoCodeModel entity's BillNo names the key of its number field, and every preset field hangs
     * off the root.
     */
    private static String blankTemplate(String modelType) {
        if ("NoCodeModel".equals(modelType)) {
            return "{'formmeta':{'ModelType':'NoCodeModel','Items':[{'_Type_':'BillFormAp','Id':'root'}]},"
                    + "'entitymeta':{'ModelType':'NoCodeModel','Items':[{'_Type_':'NoCodeBillEntity','Id':'root','BillNo':'nocodebillnofield'},"
                    + "{'_Type_':'NoCodeBillNoField','Id':'billno','Key':'nocodebillnofield','FieldName':'fbillno','ParentId':'root','Name':{'zh_CN':'编号'}},"
                    + "{'_Type_':'NoCodeCreatorField','Id':'creator','Key':'creator','FieldName':'fcreatorid','ParentId':'root','Name':{'zh_CN':'创建人'}},"
                    + "{'_Type_':'NoCodeSelectItemField','Id':'billstatus','Key':'billstatus','FieldName':'fbillstatus','ParentId':'root','Name':{'zh_CN':'单据状态'},"
                    + "'CustomContent':{'Ops':[{'Value':'A','Label':{'zh_CN':'暂存'}},{'Value':'B','Label':{'zh_CN':'已提交'}},{'Value':'C','Label':{'zh_CN':'已审核'}}]}},"
                    + "{'_Type_':'NoCodeSelectItemField','Id':'enable','Key':'enable','FieldName':'fenable','ParentId':'root','Name':{'zh_CN':'使用状态'},"
                    + "'CustomContent':{'Ops':[{'Value':'1','Label':{'zh_CN':'可用'}},{'Value':'0','Label':{'zh_CN':'禁用'}}]}},"
                    + "{'_Type_':'NoCodeCreateDateField','Id':'createdate','Key':'nocodecreatedatefield','FieldName':'fcreatedate',"
                    + "'ParentId':'root','Name':{'zh_CN':'创建时间'}}]}}";
        }
        return "{'formmeta':{'ModelType':'DynamicFormModel','Items':[{'_Type_':'FormAp','Id':'root'}]},"
                + "'entitymeta':{'ModelType':'DynamicFormModel','Items':[{'_Type_':'MainEntity','Id':'root'}]}}";
    }

    /** Gives the content, its form, its entity and their roots the id (and key) number. */
    @SuppressWarnings("unchecked")
    private static void rekey(Map<String, Object> content, String number) {
        // Only the root's Key changes; its Id stays 'root'. The form's EntityId is set to the same
        // number so that the form points at the entity made from this content.
        content.put("id", number);
        for (String meta : new String[]{FORM_META, ENTITY_META}) {
            Map<String, Object> metaMap = (Map<String, Object>) content.get(meta);
            metaMap.put("Id", number);
            metaMap.put("Key", number);
            ((List<Map<String, Object>>) metaMap.get(ITEMS)).get(0).put("Key", number);
        }
        ((Map<String, Object>) content.get(FORM_META)).put("EntityId", number);
    }

    /**
     * The flags set here persist on the instance and also govern any later one-argument save.
     */
    public Map<String, Object> save(Map<String, Object> content, boolean saveTableMetas, boolean syncTableMetas) {
        setSaveTableMetas(saveTableMetas);
        setSyncTableMetas(syncTableMetas);
        return save(content);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> save(Map<String, Object> content) {
        // The base save runs first; the reference rows change only when its result reports success
        // as a Boolean true.
        Map<String, Object> result = super.save(content);
        String formId = (String) content.get("id");
        if (saveTableMetas && Boolean.TRUE.equals(result.get("success"))) {
            // Old rows of this form are deleted before the current ones are written, so the table
            // mirrors the latest save. A form with no reference tables ends with no rows.
            DeleteServiceHelper.delete("bos_nc_reftable", new QFilter[]{new QFilter("formid", "=", formId)});
            List<DynamicObject> rows = new ArrayList<>();
            for (Map<String, Object> item : FormMetadataUtils.getTableMetas(content)) {
                String refFormId = (String) item.get("BillEntityIdEx");
                // Tables with no target form are skipped. With syncing on, a target is kept only
                // when MetadataDao.checkNumber accepts it. Two tables showing the same form give
                // two rows.
                if (refFormId != null && !refFormId.isEmpty() && (!syncTableMetas || MetadataDao.checkNumber(refFormId))) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_nc_reftable");
                    row.set("formid", formId);
                    row.set("refformid", refFormId);
                    rows.add(row);
                }
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * The stored design of the content {id, formmeta, entitymeta}: the form's, whose XML holds the
     * form and, as its last element, the entity with the fields the form shows. None without content.
     */
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        List<AbstractDesignMeta> metas = new ArrayList<>();
        // Null content gives an empty list, never null.
        if (content == null) {
            return metas;
        }
        // The entity XML is appended inside the form's element, so the form's single
        // DesignFormMeta carries both.
        Element xml = MetadataSerializer.toXml("FormMetadata", content.get(FORM_META));
        if (content.get(ENTITY_META) != null) {
            xml.add(MetadataSerializer.toXml("EntityMetadata", content.get(ENTITY_META)));
        }
        DesignFormMeta formMeta = new DesignFormMeta();
        formMeta.setId((String) content.get("id"));
        formMeta.setDataXml(xml.asXML());
        metas.add(formMeta);
        return metas;
    }

    /** The form (with its entity) of a template's designer content, given the id number. */
    @SuppressWarnings("unchecked")
    public FormMetadata generateTemplateMeta(Map<String, Object> designerMeta, String number) {
        // Copying first keeps rekey from changing the caller's map.
        Map<String, Object> content = new HashMap<>(JSON.parseObject(JSON.toJSONString(designerMeta)));
        rekey(content, number);
        FormMetadata form = MetadataSerializer.fromMap((Map<String, Object>) content.get(FORM_META), FormMetadata.class);
        // The entity is parsed and bound to the form, so the returned form is complete without a
        // separate entity load.
        form.bindEntityMetadata(MetadataSerializer.fromMap((Map<String, Object>) content.get(ENTITY_META), EntityMetadata.class));
        return form;
    }
}
