/*
 * Computes group-by counts for one field of a form and returns a map whose single key, the `GROUP`
 * report code, holds a list of group entries with label, value, count and percentage. `handle`
 * dispatches on the field's property type. Pictures, attachments, attachment sub-fields and
 * referenced-bill fields are delegated to helper classes, which fill the shared details list.
 * Every other type is counted through a `DataSet` query grouped on a computed column whose select
 * expression comes from `formatDateField`. Group values are normalised by `sortByname`, and
 * percentages use the total record count as the denominator.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分组统计处理
 */
public class GroupStatHandler extends AbstractFieldStatisticHandler {
    /**
     * Used as the algorithm key for both the count query and the `DataSet` query below.
     */
    public static final String GROUP_STAT_HANDLER = "GroupStatHandler";
    /**
     * Alias of the computed group column: `formatDateField` emits it, and `groupBy`, `orderBy` and
     * `row.get` read it back.
     */
    public static final String GROUP_FIELD = "groupfield";

    /**
     * Parent entity name that marks a property as a sub-field of an attachment, compared
     * case-insensitively.
     */
    public static final String BD_ATTACHMENT = "bd_attachment";

    /**
     * The size, type and name markers are matched with `contains` and checked in that order, so a
     * field name containing more than one is handled by the first match.
     */
    public static final String BD_ATTACHMENT_SIZE = "size";

    public static final String BD_ATTACHMENT_TYPE = "type";

    public static final String BD_ATTACHMENT_NAME = "name";

    /**
     * 处理统计
     *
     * @param formId     表单ID
     * @param fieldName  分组属性名字
     * @param fieldValue 字段值
     * @param filters    过滤
     */
    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        // Delegates with a null `originName`, which only the referenced-bill branch uses.
        return handle(formId, fieldName, filters, fieldValue, null);
    }

    /**
     * 处理统计
     *
     * @param formId   表单ID
     * @param fieldName 分组属性名字
     * @param filters  过滤
     */
    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue, String originName) {
        MainEntityType dataEntityType = NcEntityTypeUtil.getDataEntityType(formId);
        // 根据字段名找到对应属性
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);
        // 统计结果
        Map<String, Object> statMap = new HashMap<>(1);
        // The details list is put into `statMap` before being filled, so helpers add to it by
        // reference and every return path hands back the same map; an unknown property yields an
        // empty list.
        List<Map<String, Object>> details = new ArrayList<>(100);
        statMap.put(ReportTypeEnum.GROUP.getCode(), details);
        // 属性为空 返回
        if (Objects.isNull(property)) {
            return statMap;
        }
        // Branch order: picture, attachment, then attachment sub-fields (size, type, name), then
        // single or multi referenced-bill fields. Each special branch returns without computing a
        // total. For sub-fields, only the part before the first dot is passed, with a fixed
        // sub-path; for example, "att.size" becomes "att" together with "fbasedataid.size".
        if (property instanceof PictureProp) {
            // 图片分组统计
            PictureStatHelper.handle(details, formId, fieldName, filters);
            return statMap;
        } else if (property instanceof AttachmentProp) {
            // 附件分组统计
            AttachmentStatHelper.handle(details, formId, fieldName, filters);
            return statMap;
        } else if (BD_ATTACHMENT.equalsIgnoreCase(property.getParent().getName()) && fieldName.contains(BD_ATTACHMENT_SIZE)) {
            // 附件大小分组统计
            AttachmentStatHelper.handleSubField(details, formId, fieldName.substring(0, fieldName.indexOf(".")), filters, "fbasedataid.size");
            return statMap;
        }else if (BD_ATTACHMENT.equalsIgnoreCase(property.getParent().getName()) && fieldName.contains(BD_ATTACHMENT_TYPE)) {
            // 附件分类分组统计
            AttachmentStatHelper.handleSubField(details, formId, fieldName.substring(0, fieldName.indexOf(".")), filters, "fbasedataid.type");
            return statMap;
        }else if (BD_ATTACHMENT.equalsIgnoreCase(property.getParent().getName()) && fieldName.contains(BD_ATTACHMENT_NAME)) {
            //附件名称分组统计
            AttachmentStatHelper.handleSubField(details, formId, fieldName.substring(0, fieldName.indexOf(".")), filters, "fbasedataid.name");
            return statMap;
        } else if (property instanceof NoCodeMulRefBillProp || property instanceof NoCodeRefBillProp) {
            // 关联表单属性 处理
            RefBillPropStatHelper.handle(details, formId, fieldName, filters, originName);
            return statMap;
        }
        // All remaining property types are counted against the real bill entity number resolved
        // from the form.
        String realBillEntityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        // 总记录数
        int total = ORM.create().count(GROUP_STAT_HANDLER, realBillEntityNumber, "id", filters, null, 100000);
        if (total == 0) {
            return statMap;
        }
        // 组织的上级字段改为按视图上级名称分组
        if (("bos_adminorg".equalsIgnoreCase(realBillEntityNumber) || property instanceof OrgProp) && fieldName.endsWith("parent")) {
            fieldName = fieldName.replace("parent", "structure.viewparent.name");
        }
        // The primary key is added to the select list and used as the query order, alongside the
        // grouped field.
        String pkName = EntityMetadataCache.getDataEntityType(realBillEntityNumber).getPrimaryKey().getName();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(GROUP_STAT_HANDLER, realBillEntityNumber,
                fieldName + "," + pkName, filters, pkName, 100000)) {
            // The pipeline selects the formatted expression, groups by the alias, counts the rows
            // of each group, and then orders the groups by the alias value.
            try (DataSet finishDataSet = dataSet.select(formatDateField(property, fieldName)).groupBy(new String[]{GROUP_FIELD}).count("count").finish()
                    .orderBy(new String[]{GROUP_FIELD})) {
                // 按排序后的分组值合并计数
                Map<Object, Integer> data = new LinkedHashMap<>();
                if (finishDataSet.hasNext()) {
                    for (Row row : finishDataSet) {
                        int count = row.getInteger("count");
                        Object oriValue = row.get(GROUP_FIELD);
                        // A null group value is stored under the empty-string key, forming the
                        // blank group.
                        String value = "";
                        if (oriValue != null) {
                            value = oriValue.toString();
                            value = sortByname(value);
                        }
                        data.put(value, data.getOrDefault(value, 0) + count);
                    }
                }
                // 设置返回map
                for (Map.Entry<Object, Integer> entry : data.entrySet()) {
                    int count = entry.getValue();
                    String percentage = StatMapUtils.getPercentage(count, total);
                    Object value = entry.getKey();
                    // The label and value shown for each group are derived from the property and
                    // the merged key.
                    GroupInfo groupInfo = StatMapUtils.getGroupInfo(property, value);
                    String label = groupInfo.getLabel();
                    String groupValue = groupInfo.getValue();
                    details.add(StatMapUtils.getGroupMap(label, groupValue, percentage, count));
                }

            }
        }
        return statMap;
    }
    /**
     * Splits on commas, sorts the parts lexicographically and rejoins them, so multi-value fields
     * group regardless of order; for example, "c,a,b" becomes "a,b,c", and "9,10" becomes "10,9"
     * because '1' sorts before '9'. Blank input is returned unchanged.
     */
    public String sortByname(String s){
        if(StringUtils.isBlank(s)){
            return s;
        }
        String[] split = s.split(",");
        Arrays.sort(split);
        StringBuilder stringBuilder=new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            stringBuilder.append(split[i]);
            if(i<split.length-1){
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 对时间类型字段进行格式化，以支持分组统计相关功能。
     *
     * @param property  表单字段属性
     * @param fieldName 字段名称
     * @return 格式化后的字段名称
     */
    public static String formatDateField(IDataEntityProperty property, String fieldName) {
        //处理时间字段
        if (property instanceof NoCodeDateTimeProp) {
            // Dates are grouped by their text in the property's format string; for example, a
            // "yyyy-MM" format yields "to_char(f, 'yyyy-MM') as groupfield", so all days in a
            // month share one group. Only the alias is selected in this case.
            String formatString = ((NoCodeDateTimeProp) property).getFormatString();
            //sql格式化方式
            return String.format("to_char(%s, '%s') as %s", fieldName, formatString, GROUP_FIELD);
        }
        //处理单选/文本
        if (property instanceof ComboProp || property instanceof TextProp) {
            //判空/判空格
            return String.format("CASE WHEN %s = '' THEN NULL WHEN %s = ' ' THEN NULL ELSE %s END as %s, %s", fieldName, fieldName, fieldName, GROUP_FIELD, fieldName);
        }
        // For combo and text properties, the expression above maps '' and ' ' to NULL, so blank
        // values join the null group. Other types select the field under the alias and also as
        // itself.
        return String.format("%s as %s, %s", fieldName, GROUP_FIELD, fieldName);
    }


}
