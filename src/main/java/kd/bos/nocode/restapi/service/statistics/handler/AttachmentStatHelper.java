/*
 * Counts the rows of a query on one field under a form's attachment field, and appends one group
 * map per distinct value to details.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Groups the attachments of records by file name, or by another of their fields (size, type).
 */
public class AttachmentStatHelper {

    public static void handle(List<Map<String, Object>> details, String formId, String field, QFilter[] filters) {
        handleSubField(details, formId, field, filters, "fbasedataid.name");
    }

    /** subPath: the path from the attachment field to the grouped field ("fbasedataid.size"). */
    public static void handleSubField(List<Map<String, Object>> details, String formId, String attField, QFilter[] filters, String subPath) {
        String path = attField + "." + subPath;
        // A TreeMap gives the groups in the text order of their values, so "10" sorts before "9";
        // a null value counts under "".
        Map<String, Integer> counts = new TreeMap<>();
        int total = 0;
        for (DynamicObject row : QueryServiceHelper.query(formId, path, filters)) {
            String value = row.getString(path);
            counts.merge(value == null ? "" : value, 1, Integer::sum);
            total++;
        }
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            // The value serves as both label and value; e.g. rows a, a, b give a at 66.67 (2) and
            // b at 33.33 (1). No rows adds nothing.
            details.add(StatMapUtils.getGroupMap(count.getKey(), count.getKey(), StatMapUtils.getPercentage(count.getValue(), total), count.getValue()));
        }
    }
}
