/*
 * Builds, deletes and copies no-code form rules stored as bos_nocode_rule records, and assembles a
 * form's list configuration. genRule sends type 1 to dealWithBizRule, which makes field value
 * rules with ruletype "1", and type 2 to dealWithFormRule, which makes condition/action rules with
 * ruletype "0". Both load or create the record by id, fill its expression, dependency keys
 * (depfldkeys) and affected keys (affectfldkeys), add its id to curRuleIds and return it without
 * saving it. parseExpression derives the dependency keys from filter entries. copyRules clones one
 * form's rules onto another form in a new transaction, and listConfig wraps the current list
 * columns in a single-row page envelope.
 */
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.util.ComboItemUtils;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.DataRangeCompareUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 无代码业务规则生成类
 */
public class NoCodeRuleServiceImpl implements NoCodeRuleService {

    /**
     * Used only to log, at debug level, a formula whose variables could not be extracted.
     */
    private static final Log logger = LogFactory.getLog(NoCodeRuleServiceImpl.class);

    /**
     * Keys read from the incoming data maps; NAME, FORMID and the key constants below also serve
     * as property names set on the rule record.
     */
    private static final String NAME = "name";
    private static final String  FORMID= "formId";
    private static final String PRECONDITION = "preCondition";
    private static final String TRUEACTION = "trueAction";
    private static final String EXPRESSION = "expression";
    private static final String DEPFLDKEYS = "depfldkeys";
    private static final String AFFECTFLDKEYS = "affectfldkeys";
    private static final String RULETYPE = "ruletype";
    private static final String CREATER = "creater";
    private static final String RULEID = "ruleId";

    /**
     * Key holding a field's number in each list item config map.
     */
    public static final String NUMBER = "number";
    public static final String ORDER_INFO = "orderInfo";

    private static final String VALUETYPE = "valuetype";

    /**
     * Holds the id of every rule record that genRule produced on this instance, whether it was
     * loaded or newly created. Nothing here clears it, so it grows across calls until the setter
     * replaces it.
     */
    public Set<Long> curRuleIds = new HashSet<>();

    public Set<Long> getCurRuleIds() {
        return curRuleIds;
    }

    public void setCurRuleIds(Set<Long> curRuleIds) {
        this.curRuleIds = curRuleIds;
    }

    /**
     * Type 1 builds a field value rule and type 2 a form rule; any other type returns null. The
     * returned record is not saved here.
     */
    public DynamicObject genRule(Map<String, Object> data, int type) {
        if (type == 1) {
            return dealWithBizRule(data);
        } else if (type ==2){
            return dealWithFormRule(data);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> listConfig(String formId) {
        String appId = FormMetaUtil.getAppIdByFormId(formId);
        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(formId, true);
        if (fields == null) {
            return new HashMap<>();
        }
        List<Map<String, Object>> listItemConfig = ListConfigUtils.getListItemConfig(formId, true);
        Set<String> latestFormNumbers = fields.keySet();
        // Drops config entries whose number is no longer among the form's direct fields, so the
        // fields.get(number) lookups below always find a property.
        listItemConfig.removeIf(e -> {
            String number = (String)e.get(NUMBER);
            return !latestFormNumbers.contains(number);
        });
        listItemConfig.forEach(e -> {
            String number = (String)e.get(NUMBER);
            IDataEntityProperty fieldProperty = fields.get(number);
            // Nested fields whose parent is a NoCodeBillEntityType get the parent's display name
            // as a prefix, e.g. parent "Order" and field "Amount" give "Order.Amount".
            String name = fieldProperty.getDisplayName() != null ? fieldProperty.getDisplayName().getLocaleValue() : "";
            if (number.contains(".") && fieldProperty.getParent() instanceof NoCodeBillEntityType){
                name = fieldProperty.getParent().getDisplayName().getLocaleValue() + "." + name;
            }
            e.put("name", name);
        });
        // Caches entity metadata by the parent entity name, so a form is read once even when
        // several columns belong to it.
        Map<String, EntityMetadata> formMap = new HashMap<>();
        for(Map<String, Object> itemConfig : listItemConfig){
            String number = (String)itemConfig.get(NUMBER);
            IDataEntityProperty fieldProperty = fields.get(number);
            // Only entries that have no type yet and a dotted number under a NoCodeBillEntityType
            // parent are enriched from that entity's metadata.
            if(itemConfig.get("type") == null && number.contains(".") && fieldProperty.getParent() instanceof NoCodeBillEntityType){
                String extFormId = fieldProperty.getParent().getName();
                if(!formMap.containsKey(extFormId)){
                    EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(extFormId, MetaCategory.Entity);
                    formMap.put(extFormId, entityMetadata);
                }
                fillRefBillType(itemConfig, formMap.get(extFormId), fieldProperty.getName());
            }
        }

        // Filters, statistics, ordering and configured filter items are all fixed defaults; only
        // the item config, names and ids come from the form.
        Map<String, Object> resultMap = new HashMap<String, Object>(5);
        resultMap.put("listStatInfo", new ArrayList(0));
        MainEntityType dt = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
        resultMap.put("filters", new ArrayList(0));
        resultMap.put("listItemConfig", listItemConfig);
        resultMap.put("configuredFilterItems", new ArrayList(0));
        String formName = dt.getDisplayName().getLocaleValue();
        resultMap.put("formName", formName);
        resultMap.put("fromId", formId);
        resultMap.put("appId", appId);
        resultMap.put("orderInfo", new ArrayList(0));
        resultMap.put("orderBy", "");
        resultMap.put("configuredPageSize", 20);
        // The config map becomes the single row of a page envelope.
        return genRestApiData(resultMap);
    }

    @Override
    public void copyRules(String sourceFormId, String targetFormId) {
        // Passing a null template type means skipRule never filters anything, because its check
        // requires TemplateTypeEnum.FORM.
        copyRules(sourceFormId, targetFormId, null);
    }

    @Override
    public void copyRules(@NotNull String sourceFormId, @NotNull String targetFormId, @Nullable TemplateTypeEnum templateType){
        // The rules are loaded, cloned and saved inside their own new transaction, apart from any
        // transaction the caller has.
        try(TXHandle h = TX.requiresNew("NoCodeRuleServiceImpl")){
            QFilter[] filters = {
                new QFilter("formid", "=", sourceFormId),
            };
            String selectFields = "id,name,formid,expression,depfldkeys,trueaction,affectfldkeys,ruletype,valuetype,creater";
            DynamicObject[] objs = BusinessDataServiceHelper.load("bos_nocode_rule", selectFields, filters);
            //批量生成新的规则id
            long[] ids = ORM.create().genLongIds("bos_nocode_rule", objs.length);
            List<DynamicObject> newObjs = new ArrayList<>(objs.length);
            for (int i = 0; i < objs.length; i++) {
                DynamicObject obj = objs[i];
                // The clone keeps the source's values; id, formid, expression and creater are then
                // overwritten.
                DynamicObject dynamicObject = (DynamicObject)OrmUtils.clone(obj,obj.getDataEntityType(),true,true);
                dynamicObject.set("formid", replaceFormId(obj.getString("formid"), sourceFormId, targetFormId));
                String expression = obj.getString("expression");
                dynamicObject.set("expression", replaceFormId(expression, sourceFormId, targetFormId));
                // Each copy is owned by the current user, not by the creator of the source rule.
                dynamicObject.set("creater", RequestContext.get().getCurrUserId());
                //预先生成对应id
                dynamicObject.set("id", ids[i]);
                //引用其他单据的业务规则，目标应用中没有发布该单据时直接过滤掉
                if("1".equals(obj.getString("ruletype")) && skipRule(targetFormId, templateType, expression)) {
                    continue;
                }
                newObjs.add(dynamicObject);
            }
            // When every rule is skipped or the source has none, an empty array is saved.
            SaveServiceHelper.save(newObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns true only for a custom rule (valueType 2) whose relationFormId is non-empty while
     * the template type is FORM, and only when checkPublishEnt, called with the target form's app
     * id, fails for that relation form. Every other rule is kept.
     */
    private static boolean skipRule(@NotNull String targetFormId, @Nullable TemplateTypeEnum templateType, String expression) {
        Map<String, Object> expressionMap = SerializationUtils.fromJsonString(expression, Map.class);
        Integer valueType = (Integer)expressionMap.get("valueType");
        if(Objects.nonNull(valueType) && valueType == 2) {
            Map<String, Object> valueMap = (Map<String, Object>)expressionMap.get("value");
            String relationFormId = (String)valueMap.get("relationFormId");
            if(StringUtils.isNotEmpty(relationFormId) && Objects.equals(templateType, TemplateTypeEnum.FORM)) {
                boolean check = NoCodePermHelper.checkPublishEnt(FormMetaUtil.getAppIdByFormId(targetFormId), relationFormId);
                return !check;
            }
        }
        return false;
    }

    /**
     * A blank source gives "", so a null formid or expression becomes an empty string in the copy.
     * replaceAll reads sourceFormId as a regular expression and replaces every match anywhere in
     * the text.
     */
    private String replaceFormId(String source, String sourceFormId, String targetFormId) {
        if(StringUtils.isBlank(source)){
            return "";
        }
        return source.replaceAll(sourceFormId, targetFormId);

    }

    /**
     * Checks every item of the referenced entity against the field number. A date range field
     * matches on its start or its end key. Since the loop does not stop, a later match overwrites
     * an earlier one. The type is the lower-cased simple class name, e.g. NoCodeDateRangeField
     * becomes "nocodedaterangefield".
     */
    private void fillRefBillType(Map<String, Object> itemConfig, EntityMetadata entityMetadata, String number){
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        for(EntityItem<?> item : entityItems){
            Set<String> keys = new HashSet<>();
            if(item instanceof NoCodeDateRangeField){
                NoCodeDateRangeField dateRangeField = (NoCodeDateRangeField)item;
                keys.add(dateRangeField.getStartDateFieldKey());
                keys.add(dateRangeField.getEndDateFieldKey());
            }else{
                keys.add(item.getKey());
            }
            if(keys.contains(number)){
                itemConfig.put("type", item.getClass().getSimpleName().toLowerCase());
                // Select fields also get their combo items and multi flag, and ref bill fields get
                // their entity id, display props and multi-select flag.
                if(item instanceof  NoCodeSelectItemField){
                    NoCodeSelectItemField field = (NoCodeSelectItemField)item;
                    itemConfig.put("items", ComboItemUtils.buildComboItemsVOByComboItems(field.getItems()));
                    itemConfig.put("isMulti", field.isMulti());
                }else if(item instanceof  INoCodeRefBillField) {
                    INoCodeRefBillField field = (INoCodeRefBillField) item;
                    itemConfig.put("entityId", field.getBillEntityId());
                    itemConfig.put("displayProp", field.getPropsDisplay());
                    itemConfig.put("isMulti", field.isMultiSelect());
                }
            }
        }
    }


    /**
     * The page values are constants: one row, totalCount 1, page 1, pageSize 10, whatever
     * configuredPageSize says.
     */
    private Map<String, Object> genRestApiData(Map<String, Object> map){
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(map);
        data.put("rows", rows);
        data.put("totalCount", 1);
        data.put("lastPage", false);
        data.put("pageSize", 10);
        data.put("pageNo", 1);
        result.put("data", data);
        return result;
    }

    /**
     * The name must be non-blank and at most 100 characters, or a KDBizException is thrown. A
     * missing preCondition or trueAction returns null before any record is looked up. A ruleId
     * must be present, because its toString call would fail on null.
     */
    private DynamicObject dealWithFormRule(Map<String, Object> data) {
        DynamicObject dy;
        String formId = (String) data.get(FORMID);
        String name = (String) data.get(NAME);
        if (StringUtils.isBlank(name)) {
            throw new KDBizException("name is null");
        } else if (name.length() > 100) {
            throw new KDBizException("name is too long");
        }
        if (data.get(PRECONDITION) == null || data.get(TRUEACTION) == null) {
            return null;
        }

        // Conditions and actions are stored as JSON text in the expression and trueaction
        // properties.
        List<Map<String, Object>> preCondition = (List) data.get(PRECONDITION);
        String conditionExpr = SerializationUtils.toJsonString(preCondition);

        List<Map<String, Object>> trueAction = (List) data.get(TRUEACTION);
        String actionExpr = SerializationUtils.toJsonString(trueAction);

        Long ruleId = Long.parseLong(data.get(RULEID).toString());
        // An existing record is loaded and updated in place, so properties not set below keep
        // their stored values; otherwise a new record takes the caller's id.
        boolean exists = QueryServiceHelper.exists("bos_nocode_rule", ruleId);
        if (exists) {
            dy = BusinessDataServiceHelper.loadSingle(ruleId, "bos_nocode_rule");
        } else {
            dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
            dy.set("id", ruleId);
        }
        curRuleIds.add(Long.parseLong(dy.get("id").toString()));

        dy.set(NAME, name);
        dy.set(FORMID, formId);
        dy.set(EXPRESSION, conditionExpr);
        dy.set(TRUEACTION, actionExpr);
        dy.set(RULETYPE, "0");
        dy.set(CREATER, RequestContext.get().getCurrUserId());

        if (preCondition == null) {
            return null;
        }
        // For a form rule, each condition's own field and every ${model.x} reference in its values
        // count as dependencies.
        String[] vars = parseExpression(formId, preCondition, true);
        String depFldKeys = String.join(",", Arrays.asList(vars));
        dy.set(DEPFLDKEYS, depFldKeys);

        StringBuilder affectFldKeys = new StringBuilder();
        // An action's fieldName may be a single key or a list, e.g.
        // [{fieldName:"a"},{fieldName:["b","c"]}] gives "a,b,c" once the trailing comma is cut.
        // Other values add nothing, and when nothing is collected, affectfldkeys keeps its
        // previous value.
        for (Map<String, Object> action : trueAction) {
            Object fieldKey = action.get("fieldName");
            if (fieldKey instanceof String) {
                affectFldKeys.append(fieldKey).append(",");
            } else if (fieldKey instanceof ArrayList) {
                ArrayList<?> list = (ArrayList)fieldKey;
                for (Object key : list) {
                    affectFldKeys.append(key).append(",");
                }
            }
        }
        if (!StringUtils.isBlank(affectFldKeys.toString())) {
            affectFldKeys = new StringBuilder(affectFldKeys.substring(0, affectFldKeys.length() - 1));
            dy.set("affectfldkeys", affectFldKeys.toString());
        }
        return dy;
    }

    private DynamicObject dealWithBizRule(Map<String, Object> data) {
        DynamicObject dy;
        // A ruleId is optional here; without one a fresh record is created.
        if (data.containsKey(RULEID)) {
            Long ruleId = Long.parseLong(data.get(RULEID).toString());
            boolean exists = QueryServiceHelper.exists("bos_nocode_rule", ruleId);
            if (exists) {
                dy = BusinessDataServiceHelper.loadSingle(ruleId, "bos_nocode_rule");
            } else {
                dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
                dy.set("id", ruleId);
            }
        } else {
            dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        }
        curRuleIds.add(Long.parseLong(dy.get("id").toString()));

        String formId = (String) data.get(FORMID);
        String fieldKey = (String) data.get("fieldKey");
        // The rule is named after its field at first; custom rules and quick references replace
        // this with ruleName.
        dy.set(NAME, fieldKey);
        dy.set(FORMID, formId);
        dy.set(RULETYPE, "1");
        dy.set(CREATER, RequestContext.get().getCurrUserId());

        // The raw ruleInfo is stored as the expression before parsing; JSON that cannot be parsed
        // makes the method return null.
        String ruleInfo = (String) data.get("ruleInfo");
        dy.set(EXPRESSION, ruleInfo);

        Map<String, Object> valMap;
        try {
            valMap = SerializationUtils.fromJsonString(ruleInfo, Map.class);
        } catch (Exception e) {
            return null;
        }

        if (!valMap.containsKey("valueType")) {
            return null;
        }
        int valueType = (Integer) valMap.get("valueType");
        /**  规则类型： 0:默认高级公式  1：预设公式 2：自定义规则 3：快捷引用 */
        if (valueType == 0) {
            return null;
        } else if (valueType == 1) {
            // Earlier preset-formula rules for this field are deleted before the blank check, this
            // rule itself only when its formula is empty, which removes it and returns null.
            String expression = (String) valMap.get("value");
            deleteOtherBizRule(formId, fieldKey, StringUtils.isBlank(expression) ? 0L : dy.getLong("id"));
            if (StringUtils.isBlank(expression)) {
                return null;
            }
            // The expression is turned into its runtime form before extraction. If extraction
            // fails, the error is logged at debug level, depfldkeys is left unchanged and the rule
            // is still returned.
            String result = NcEntityTypeUtil.getRuntimeExpression(expression);
            try {
                String[] vars = FormulaEngine.extractVariables(result);
                String depFldKeys = String.join(",", Arrays.asList(vars));
                dy.set(DEPFLDKEYS, depFldKeys);
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
            }
            // valuetype "1" marks a preset formula; deleteOtherBizRule deletes only rules with
            // this value and the same affected field key.
            dy.set(AFFECTFLDKEYS, fieldKey);
            dy.set(VALUETYPE, "1");
        } else if (valueType == 2) {
            // A custom rule needs a non-blank name of at most 100 characters, non-empty
            // filterInfos, a relation form and a non-empty result list, each checked in that
            // order.
            String ruleName = (String) valMap.get("ruleName");
            if (StringUtils.isBlank(ruleName)) {
                throw new KDBizException("name is null");
            } else if (ruleName.length() > 100) {
                throw new KDBizException("name is too long");
            }
            dy.set(NAME, ruleName);
            Map<String, Object> configs = (Map) valMap.get("value");
            List<Map<String, Object>> filterInfos = (List<Map<String, Object>>) configs.get("filterInfos");
            if (filterInfos == null || filterInfos.isEmpty()) {
                throw new KDBizException("filterInfos is null");
            }
            String relateFormId = (String) configs.get("relationFormId");
            if (StringUtils.isBlank(relateFormId)) {
                throw new KDBizException("relationFormId is null");
            }
            //解析filterInfos，获得depfldkeys
            String[] vars = parseExpression(formId, filterInfos, false);
            String depFldKeys = String.join(",", Arrays.asList(vars));
            dy.set(DEPFLDKEYS, depFldKeys);

            List<Map<String, Object>> result = (List<Map<String, Object>>) configs.get("result");
            if (result == null || result.isEmpty()) {
                throw new KDBizException("result is null");
            }
            StringBuilder affectFldKey = new StringBuilder();
            // Target fields are joined with commas, e.g. targets "x" and "y" give "x,y" once the
            // trailing comma is cut.
            for (Map<String, Object> r : result) {
                String targetField = (String) r.get("targetField");
                affectFldKey.append(targetField).append(",");
            }
            if (StringUtils.isNotBlank(affectFldKey.toString())) {
                affectFldKey = new StringBuilder(affectFldKey.substring(0, affectFldKey.length() - 1));
                dy.set(AFFECTFLDKEYS, affectFldKey.toString());
            }
            // Custom rules and quick references both get valuetype "0".
            dy.set(VALUETYPE, "0");
        } else if (valueType == 3) {
            String ruleName = (String) valMap.get("ruleName");
            if (StringUtils.isBlank(ruleName)) {
                throw new KDBizException("name is null");
            } else if (ruleName.length() > 100) {
                throw new KDBizException("name is too long");
            }
            dy.set(NAME, ruleName);
            Map<String, Object> configs = (Map) valMap.get("value");
            String relateFormId = (String) configs.get("relationFormId");
            /* 生成depfldkeys字段*/
            String[] fields = relateFormId.split("\\.");
            dy.set(DEPFLDKEYS, fields[0]);

            /* 生成affectfldkeys字段*/
            List<Map<String, Object>> result = (List<Map<String, Object>>) configs.get("result");
            if (result == null || result.isEmpty()) {
                throw new KDBizException("result is null");
            }
            // The affected keys are built as for custom rules. A valueType not handled above
            // returns the record with only the base properties set.
            String affectFldKey = "";
            for (Map<String, Object> r : result) {
                String targetField = (String) r.get("targetField");
                affectFldKey += targetField + ",";
            }
            if (StringUtils.isNotBlank(affectFldKey)) {
                affectFldKey = affectFldKey.substring(0, affectFldKey.length() - 1);
                dy.set(AFFECTFLDKEYS, affectFldKey);
            }
            dy.set(VALUETYPE, "0");
        }
        return dy;

    }

    /**
     * Deletes the preset-formula rules (ruletype "1", valuetype "1") of the form whose
     * affectfldkeys equals fieldKey exactly, except the record with keptRuleId. A caller that
     * wants to keep none passes 0.
     */
    private void deleteOtherBizRule(String formId, String fieldKey, long keptRuleId) {
        QFilter[] qFilters = {
            new QFilter("formid", "=", formId),
            new QFilter(AFFECTFLDKEYS, "=", fieldKey),
            new QFilter("id", "!=", keptRuleId),
            new QFilter("ruletype", "=", "1"),
            new QFilter("valuetype", "=", "1")
        };
        DeleteServiceHelper.delete("bos_nocode_rule", qFilters);
    }

    @SuppressWarnings("unchecked")
    private String[] parseExpression(String formId, List<Map<String, Object>> filterInfos, boolean formRule) {
        // The filter entries are attached to a trace span for the span's lifetime. Keys are
        // collected in condition order, and duplicates are kept.
        try(EntityTraceSpan span = EntityTracer.create("NoCodeRuleServiceImpl", "parseExpression")){
            span.addLocaleTag("filterInfos", filterInfos);
            List<String> list = new ArrayList<>();
            MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
            for (Map<String, Object> map : filterInfos) {
                boolean isDateRangeCompare = DataRangeCompareUtil.isDateRangeCompare(map);
                // A date range comparison is validated first; a non-blank error message aborts the
                // whole parse with error code 5001.
                if (isDateRangeCompare) {
                    String sDateRangeError = DataRangeCompareUtil.isFilterValueValid2DateRange(map, ResManager.loadKDString("日期范围", "NoCodeRuleServiceImpl_0", "bos-nocode-service", new Object[0]));
                    if(StringUtils.isNotBlank(sDateRangeError)) {
                        throw new KDBizException(new ErrorCode("5001", sDateRangeError));
                    }
                }
                String fieldName;
                if (formRule) {
                    fieldName = (String)map.get("fieldName");
                    // For form rules fieldName must be present. A dotted name whose property
                    // belongs to a NoCodeBillEntityType is reduced to its first segment, e.g.
                    // "entry1.qty" gives "entry1".
                    if (fieldName.contains(".")) {
                        DynamicProperty property = (DynamicProperty)NcEntityTypeUtil.findProperty(dt, fieldName);
                        if (property != null && property.getParent() instanceof NoCodeBillEntityType) {
                            fieldName = fieldName.split("\\.")[0];
                        }
                    }
                    list.add(fieldName);
                }
                Object value = map.get("value");
                // Each value entry whose fieldValue is a string containing "${model" is a
                // reference to another field of the form.
                List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);
                for (Map<String, Object> obj : valueList) {
                    if (obj.get("fieldValue") instanceof String) {
                        String fstr = (String)obj.get("fieldValue");
                        // 引用表单字段的值形如 ${model.xxx}，取出字段标识
                        if (fstr != null && fstr.indexOf("${model") != -1) {
                            // Removing the prefix and every "}" turns "${model.amount}" into
                            // "amount".
                            fstr = fstr.replace("${model.", "");
                            fstr = fstr.replace("}", "");
                            if (isDateRangeCompare) {
                                // For date range comparisons, DataRangeCompareUtil may put a
                                // default key in place of the stripped value.
                                fstr = (String) DataRangeCompareUtil.getFieldValueWithDefault(valueList, obj, fstr);
                            }
                            list.add(fstr);
                        }
                    }
                }
            }
            return list.toArray(new String[list.size()]);
        }
    }
}
