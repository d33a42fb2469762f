/*
 * Counts the form's rows whose field holds a non-empty picture list, and appends to details two
 * groups, with and without a picture, each with its share of all rows.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Groups records by whether their picture field holds a picture (group "1") or not (group "").
 */
public class PictureStatHelper {

    public static void handle(List<Map<String, Object>> details, String formId, String field, QFilter[] filters) {
        int total = 0;
        int with = 0;
        for (DynamicObject row : QueryServiceHelper.query(formId, field, filters)) {
            total++;
            String pictures = row.getString(field);
            // The field holds a JSON list of picture maps; blank text or an empty list counts as
            // no picture.
            if (StringUtils.isNotBlank(pictures) && !SerializationUtils.fromJsonStringToList(pictures, Map.class).isEmpty()) {
                with++;
            }
        }
        // A group with no rows isn't added; e.g. 1 of 4 rows with a picture gives 25 and 75.
        if (with > 0) {
            details.add(StatMapUtils.getGroupMap(ResManager.loadKDString("有图片", "PictureStatHelper_0", "bos-nocode-service"),
                    "1", StatMapUtils.getPercentage(with, total), with));
        }
        if (total > with) {
            details.add(StatMapUtils.getGroupMap("", "", StatMapUtils.getPercentage(total - with, total), total - with));
        }
    }
}
