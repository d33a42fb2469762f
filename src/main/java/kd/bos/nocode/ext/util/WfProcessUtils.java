/*
 * Builds the columns of a process-centre task list from the task type; each column is a {number,
 * name} map, added in display order.
 */
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.constant.WfTaskTypeEnum;

/**
 * Workflow helpers of the process centre.
 */
public class WfProcessUtils {

    /** The columns {number, name} of a task list of the type; number is the key of the task's value. */
    public static List<Map<String, Object>> getTaskListConfig(WfTaskTypeEnum type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        // Every list starts with the subject column.
        addColumn(columns, "subject", "主题");
        // handled adds three columns and applied adds two. Every other type adds only createDate,
        // with a label different from the one applied uses.
        if (type == WfTaskTypeEnum.handled) {
            addColumn(columns, "result", "处理结果");
            addColumn(columns, "opinion", "处理意见");
            addColumn(columns, "endDate", "处理时间");
        } else if (type == WfTaskTypeEnum.applied) {
            addColumn(columns, "state", "状态");
            addColumn(columns, "createDate", "发起时间");
        } else {
            addColumn(columns, "createDate", "到达时间");
        }
        return columns;
    }

    /**
     * Appends one new map per call to the given list; the order of calls is the column order.
     */
    private static void addColumn(List<Map<String, Object>> columns, String number, String name) {
        Map<String, Object> column = new HashMap<>();
        column.put("number", number);
        column.put("name", name);
        columns.add(column);
    }
}
