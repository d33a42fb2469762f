/*
 * Counts records grouped by the display names of the bills they reference. `handle` reads the raw
 * reference ids of each record and turns each distinct id string into an encoded "id, separator,
 * name" text through `getRefPkIdAndName`, caching by id string. It then merges entries that share
 * a name by joining their ids with "or", rewrites each entry with the merged ids, and counts
 * identical entries. Each group's label is the name and its value is the merged id list. `getName`
 * and `getRefPkId` parse the encoded text using the two delimiter constants.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RefBillPropStatHelper {
    /**
     * Separates the encoded records when one field value references several bills.
     */
    private static final String DELIMITER = "$delimiter$";
    /**
     * Separates a record's id from its display name within one encoded record.
     */
    private static final String FIELD_VALUE_AND_NAME_DELIMITER = "$field_value_and_name_delimiter$";

    private RefBillPropStatHelper() {

    }

    /**
     * 关联单据类型属性特殊处理
     *
     * @param details    结果集合
     * @param formNumber 主查询表单编码
     * @param fieldName  需要统计的属性的名称
     * @param filters    过滤器
     */
    public static void handle(List<Map<String, Object>> details, String formNumber, String fieldName, QFilter[] filters, String originName) {
        //获取所有查询数据并设置到results中
        DynamicObjectCollection sourceObjs = QueryServiceHelper.query(formNumber, fieldName, filters, "", 100000);
        // The field's property is cast to `INoCodeRefBillProp`, which provides the referenced bill
        // type, display property and object loading.
        INoCodeRefBillProp fieldProp = (INoCodeRefBillProp) NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(formNumber), fieldName);
        List<String> refPkIdAndNameList = new ArrayList<>(50);
        // Cache keyed by the raw id string, so each distinct value loads the referenced bills only
        // once however many rows share it.
        Map<String, String> dictId2RefInfo = new HashMap<>(10);
        for (DynamicObject srcObj : sourceObjs) {
            //获取关联id(也可能是多个id)
            String refBillIds = srcObj.getString(fieldName);
            //如果缓存中已经有该id，则直接从缓存中获取，避免重复查询
            if (dictId2RefInfo.containsKey(refBillIds)) {
                refPkIdAndNameList.add(dictId2RefInfo.get(refBillIds));
                continue;
            }
            //通过关联id获取关联名称，形式为："id$field_value_and_name_delimiter$name"
            String refPkIdAndName = getRefPkIdAndName(refBillIds, fieldProp, originName);
            refPkIdAndNameList.add(refPkIdAndName);
            //缓存到dictId2RefInfo中，避免重复查询
            dictId2RefInfo.put(refBillIds, refPkIdAndName);
        }
        //如果多个id对应同一名称，则需要将这些id合并成一个key进行统计
        Map<String, String> valueToConcatenatedKeyMap = new HashMap<>();
        // Merges ids per name; for example, "1" named "A" and "2" named "A" leave the map as "A"
        // -> "1or2". Empty entries are skipped.
        for (String ref : refPkIdAndNameList) {
            //对于非空值，进行区分，分别获取对应id和名称；先往map中放一个key-value，然后，后面如果key存在，就在一个key下将id进行拼接，并放回map
            if (!"".equals(ref)) {
                //获取对应的id与关联名称
                String pkId = getRefPkId(ref);
                String refName = getName(ref);
                // The first entry is inserted here; the `containsKey` check below then finds the
                // id already present and does not append it again.
                if (valueToConcatenatedKeyMap.isEmpty()) {
                    valueToConcatenatedKeyMap.put(refName, pkId);
                }
                //如果在map中已经有该关联名称，则不需要加一次关联名称，直接拼接id即可
                if (valueToConcatenatedKeyMap.containsKey(refName)) {
                    // Membership is tested against the "or"-split list, so an id is appended at
                    // most once per name.
                    if (!Arrays.asList(valueToConcatenatedKeyMap.get(refName).split("or")).contains(pkId)) {
                        //仅当列表中没有包含该元素时才新增
                        String diffPkId = valueToConcatenatedKeyMap.get(refName) + "or" + pkId;
                        valueToConcatenatedKeyMap.put(refName, diffPkId);
                    }
                } else {
                    valueToConcatenatedKeyMap.put(refName, pkId);
                }
            }
        }
        //遍历refPkIdAndNameList，对于其中的每个元素，如果其对应的名称在valueToConcatenatedKeyMap中存在，则将其对应的ID加入到新字符串中，最后更新refPkIdAndNameList中相应元素的值
        for (int i = 0; i < refPkIdAndNameList.size(); i++) {
            // Each entry's ids are replaced by the merged list while the text from the first name
            // delimiter onward is kept; "2<sep>A" becomes "1or2<sep>A", so both rows become
            // identical and are counted as one group.
            if (!"".equals(refPkIdAndNameList.get(i))) {
                String oldName = refPkIdAndNameList.get(i);
                if (valueToConcatenatedKeyMap.containsKey(getName(oldName))) {
                    String ids = valueToConcatenatedKeyMap.get(getName(oldName));
                    refPkIdAndNameList.set(i, ids + oldName.substring(oldName.indexOf(FIELD_VALUE_AND_NAME_DELIMITER)));
                }
            }
        }
        //总记录数
        int total = refPkIdAndNameList.size();
        //分组统计重复字段
        Map<String, Long> refPkIdAndName2CountMap = refPkIdAndNameList.stream().collect(Collectors.groupingBy(e -> e,
                Collectors.counting()));
        // `groupingBy` collects into a map with no defined iteration order, so details are not
        // added in name order.
        Set<Map.Entry<String, Long>> entries = refPkIdAndName2CountMap.entrySet();
        for (Map.Entry<String, Long> entry : entries) {
            String refPkIdAndName = entry.getKey();
            int count = Math.toIntExact(refPkIdAndName2CountMap.get(refPkIdAndName));
            String percentage = StatMapUtils.getPercentage(count, total);
            // The empty group uses the blank string as both label and value.
            if (StringUtils.isBlank(refPkIdAndName)) {
                details.add(StatMapUtils.getGroupMap(refPkIdAndName, refPkIdAndName, percentage, count));
            } else {
                // A named group's value is the merged id string recorded for its name, such as
                // "1or2".
                details.add(StatMapUtils.getGroupMap(getName(refPkIdAndName), valueToConcatenatedKeyMap.get(getName(refPkIdAndName)), percentage, count));
            }
        }
    }


    /**
     * 获取关联字段的ID和名称。
     *
     * @param refBillIds   关联ID字符串（可能是多个ID）
     * @param prop         无码关联单据属性
     * @param adjustedName 调整后名称
     * @return 形式为："id$field_value_and_name_delimiter$name"
     */
    private static String getRefPkIdAndName(String refBillIds, INoCodeRefBillProp prop, String adjustedName) {
        //当ID为空或为常量"0"时返回空字符串
        if (StringUtils.isBlank(refBillIds) || "0".equalsIgnoreCase(refBillIds)) {
            // A blank id string or the constant "0" yields "", which `handle` treats as the empty
            // group.
            return "";
        }
        //获取关联单据Id和显示属性Key
        String refBillId = prop.getBillEntityId();
        String mainPropKey = prop.getMainDisplayProperty();
        //如果显示属性Key为空，则抛出异常
        if (StringUtils.isEmpty(mainPropKey)) {
            throw new RestApiException(ResManager.loadKDString("关联表单显示属性不能为空。", "RefBillPropStatHelper_0", "bos-nocode-service"));
        }
        //加载关联单据
        MainEntityType refBillType = null;
        // The referenced type is looked up by id first, and by number if that lookup throws any
        // exception.
        try {
            refBillType = EntityMetadataCache.getDataEntityTypeById(refBillId);
        } catch (Exception e) {
            refBillType = EntityMetadataCache.getDataEntityType(refBillId);
        }
        IDataEntityProperty mainProp = NcEntityTypeUtil.findProperty(refBillType, mainPropKey);
        //构建查询字段列表
        String selectField = "id," + mainPropKey;
        //调整后的名称不为空则更新查询字段列表
        if (StringUtils.isNotBlank(adjustedName)) {
            // A non-blank adjusted name replaces the main display key, both in the select list and
            // in the property used to format names.
            selectField = "id," + adjustedName;
            mainProp = NcEntityTypeUtil.findProperty(refBillType, adjustedName);
        }
        //查询加载关联单据数据
        IDataEntityProperty displayProp = mainProp;
        DynamicObject[] refObjs = prop.loadRefBillObjects(refBillIds, selectField);
        //遍历关联单据，对于每一条单据，取出关联名称，并与id拼接
        return Arrays.stream(refObjs).map(e -> {
            //格式化关联名称
            PropertyHandle propertyHandle = PropertyHandleFactory.getPropertyHandle("$", displayProp);
            String name = propertyHandle.formatStringValue(e);
            if ("".equals(name)) {
                name = "-";
            }
            //id$field_value_and_name_delimiter$name
            return e.getLong("id") + FIELD_VALUE_AND_NAME_DELIMITER + name;
        }).collect(Collectors.joining(DELIMITER));
    }

    /**
     * Joins the names of all encoded records with commas; for example, "1<sep>A<delim>2<sep>B"
     * gives "A,B".
     */
    private static String getName(String refPkIdAndName) {
        return Splitter.on(DELIMITER).splitToStream(refPkIdAndName).map(e -> {
            int i = e.indexOf(FIELD_VALUE_AND_NAME_DELIMITER);
            return e.substring(i + FIELD_VALUE_AND_NAME_DELIMITER.length());
        }).collect(Collectors.joining(","));
    }

    /**
     * Joins the ids of all encoded records with commas; the same example gives "1,2".
     */
    private static String getRefPkId(String refPkIdAndName) {
        return Splitter.on(DELIMITER).splitToStream(refPkIdAndName).map(e -> {
            int i = e.indexOf(FIELD_VALUE_AND_NAME_DELIMITER);
            return e.substring(0, i);
        }).collect(Collectors.joining(","));
    }

}
