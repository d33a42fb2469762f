/*
 * Reads a form's fields from its runtime entity type and turns them into default list columns, a
 * select set, order-by text and the filters that find stored list settings. getDirectFields is the
 * base the others build on: it walks the entity's properties in order and flattens detail tables
 * to "table.field" keys when asked. Settings are kept per app, form and user, the designer's
 * shared ones under user id 0 and runtime ones under the current user.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

/**
 * List settings of forms.
 */
public class ListConfigUtils {

    /** The user id under which the designer's default settings are stored. */
    public static final long DESIGN_USER_ID = 0L;

    /** The properties of detail-table rows that are not fields: key, record and order. */
    private static final Set<String> ENTRY_SYSTEM_FIELDS = Set.of("id", "parentid", "seq");

    /**
     * The user id a list setting is stored under: the designer's shared id for "design", the
     * current user otherwise.
     */
    public static long getDBUserIdByEnv(String env) {
        // Any env other than the design code, null included, gives the current user's id.
        return NoCodeEnvironmentEnum.DESIGN.getCode().equals(env) ? DESIGN_USER_ID : RequestContext.get().getCurrUserId();
    }

    public static long getDBUserIdByEnv(NoCodeEnvironmentEnum env) {
        return getDBUserIdByEnv(env.getCode());
    }

    /** The form's own fields, by key, in a new map. */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId) {
        return getDirectFields(formId, false);
    }

    /**
     * The fields of a form, by key, in a new map: its own fields and, withEntries, the fields of
     * its detail tables as "table.field". Null for a form that does not exist.
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId, boolean withEntries) {
        // Checked first so an unknown form gives null instead of reaching the metadata cache;
        // callers that use the map directly need a form that exists.
        if (!NcEntityTypeUtil.isFormExist(formId)) {
            return null;
        }
        // A linked map keeps the properties in the entity's order, which sets the order of the
        // default columns.
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            // A detail table is never a key itself; its fields are added only with withEntries,
            // e.g. field "qty" of table "entry1" becomes "entry1.qty".
            if (property instanceof EntryProp) {
                if (withEntries) {
                    for (IDataEntityProperty sub : ((EntryProp) property).getItemType().getProperties()) {
                        if (!ENTRY_SYSTEM_FIELDS.contains(sub.getName())) {
                            fields.put(property.getName() + "." + sub.getName(), sub);
                        }
                    }
                }
            } else if (!"id".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** The default list columns of a form: one {number, name} per field (see getDirectFields). */
    public static List<Map<String, Object>> getListItemConfig(String formId, boolean withEntries) {
        List<Map<String, Object>> columns = new ArrayList<>();
        getDirectFields(formId, withEntries).forEach((key, property) -> {
            Map<String, Object> column = new HashMap<>();
            column.put("number", key);
            column.put("name", property.getDisplayName().getLocaleValue());
            columns.add(column);
        });
        return columns;
    }

    public static List<Map<String, Object>> getListItemConfig(String formId) {
        return getListItemConfig(formId, false);
    }

    /** The fields a list of the form reads: its own fields and the key. */
    public static Set<String> sureSelectSet(String formId) {
        // Detail-table fields are not read; "id" comes after the fields, e.g. {"name", "amount",
        // "id"}.
        Set<String> select = new LinkedHashSet<>(getDirectFields(formId, false).keySet());
        select.add("id");
        return select;
    }

    /** Removes, in place, the rows whose keyName is not a field of the form (table fields count). */
    public static void clearNoExistField(String formId, List<Map<String, Object>> rows, String keyName) {
        if (rows != null) {
            // Table fields count so rows keyed "table.field" stay; a row without keyName becomes
            // "null" through String.valueOf and is removed.
            Set<String> fields = getDirectFields(formId, true).keySet();
            rows.removeIf(row -> !fields.contains(String.valueOf(row.get(keyName))));
        }
    }

    /** The setting rows of the app's form kept for the user. */
    public static QFilter[] getQFilters(String appId, String formId, long userId) {
        // All three must match; pass the id from getDBUserIdByEnv to reach the designer's shared
        // row or a user's own.
        return new QFilter[]{new QFilter("appid", "=", appId), new QFilter("formid", "=", formId), new QFilter("userid", "=", userId)};
    }

    /** The setting rows of the request's app and form kept for the environment (see getDBUserIdByEnv). */
    public static QFilter[] getQFilterByEnv(ListFilterRequestBO requestBO, String env) {
        return getQFilters(requestBO.getAppId(), requestBO.getFormId(), getDBUserIdByEnv(env));
    }

    /** The order of a list's rows {number, order ("asc" or "desc")} as an order-by text. */
    public static String buildOrderInfo(List<Map<String, Object>> orderInfo) {
        if (orderInfo == null) {
            return "";
        }
        // Any order other than "desc", ignoring case, a missing one included, sorts ascending;
        // e.g. [{number:"name", order:"DESC"}, {number:"age"}] gives "name desc, age asc", and an
        // empty list gives "".
        return orderInfo.stream().map(o -> o.get("number") + ("desc".equalsIgnoreCase(String.valueOf(o.get("order"))) ? " desc" : " asc"))
                .collect(Collectors.joining(", "));
    }
}
