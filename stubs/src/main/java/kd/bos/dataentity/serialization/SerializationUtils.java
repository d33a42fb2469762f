/* Stand-in of the host platform: JSON (de)serialisation with fastjson (version 2: maps and lists are HashMaps and ArrayLists). */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson2.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** Null or blank text gives null. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.isBlank()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    /** The items as the given type; null or blank text gives null. */
    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String json, Class<?> type) {
        if (json == null || json.isBlank()) {
            return null;
        }
        return JSON.parseArray(json, type);
    }
}
