/*
 * Helpers that build the pieces of a group statistic: the percentage text of a count, the label
 * and value of a stored field value, and the map that one group takes in a result.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The groups of group statistics.
 */
public class StatMapUtils {

    /** count of total in percent, two decimals at most ("33.33"; "0" when there is no total). */
    public static String getPercentage(int count, int total) {
        if (total == 0) {
            return "0";
        }
        // count * 100L is computed as a long so large counts don't overflow an int; e.g. 1 of 3
        // gives 33.33, and 1 of 2 gives 50.00, stripped to 50.
        return BigDecimal.valueOf(count * 100L).divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /** The group of a stored value: the value as text, shown as the property shows it ("" for none). */
    public static GroupInfo getGroupInfo(IDataEntityProperty property, Object raw) {
        String value = raw == null ? "" : raw.toString();
        if (StringUtils.isBlank(value)) {
            // Blank text, null included, gives an empty label; the value keeps the text as it was.
            return new GroupInfo("", value);
        }
        Object shown = raw;
        if (property instanceof DecimalProp) {
            // A value that isn't number text makes BigDecimal throw; "12.500" becomes "12.5", so
            // equal amounts share a group.
            value = new BigDecimal(value).stripTrailingZeros().toPlainString();
            shown = value;
        } else if (property instanceof BasedataProp) {
            // The label of a reference is formatted from the referenced record, which is loaded by
            // the stored id.
            shown = BusinessDataServiceHelper.loadSingle(raw, ((BasedataProp) property).getBaseEntityId());
        }
        return new GroupInfo(PropertyHandleFactory.getPropertyHandle("$", property).format(shown), value);
    }

    /** {fieldValue: value, value: {label, percentage, count}}. */
    public static Map<String, Object> getGroupMap(String label, String value, String percentage, int count) {
        Map<String, Object> group = new HashMap<>(4);
        Map<String, Object> stat = new HashMap<>(4);
        stat.put("label", label);
        stat.put("percentage", percentage);
        stat.put("count", count);
        group.put("fieldValue", value);
        group.put("value", stat);
        return group;
    }
}
