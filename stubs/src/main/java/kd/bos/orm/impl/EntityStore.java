/*
 * Stand-in of the host platform (the engine of the ORM stand-ins, no host class of this name):
 * stores DynamicObjects of an entity type in the type's table on the embedded database
 * (kd.bos.db.DB). Table = the type's Alias, one column per stored property = the property's
 * Alias (identifiers are upper-cased and quoted). Filters (QFilter) become a parameterised
 * WHERE; a path "ref.prop" through a reference property becomes a LEFT JOIN of the referenced
 * table, a path "att.fbasedataid.prop" through an attachment property a LEFT JOIN of the
 * bd_attachment rows its value names (a row each); a filter on such a path matches the records
 * that have a matching row.
 */
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.EntryProp;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    private static final DBRoute ROUTE = new DBRoute("nocode");

    private static final String ATTACHMENTS = "bd_attachment";

    /** "TABLE:column type,..." of the tables known to have these columns. */
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    // ---- tables

    /** Creates the type's table (and its entries'), or adds its missing columns; a type without Alias has no table. */
    public static void ensureTable(DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                ensureTable(((EntryProp) p).getItemType());
            }
        }
        String table = type.getAlias();
        if (table == null || table.isBlank()) {
            return;
        }
        Map<String, DynamicProperty> columns = new LinkedHashMap<>();
        for (DynamicProperty p : columnProperties(type)) {
            columns.putIfAbsent(column(p).toUpperCase(Locale.ROOT), p);
        }
        StringBuilder signature = new StringBuilder(table.toUpperCase(Locale.ROOT)).append(':');
        columns.forEach((name, p) -> signature.append(name).append(' ').append(p.getColumnType()).append(','));
        if (READY.contains(signature.toString())) {
            return;
        }
        synchronized (READY) {
            if (READY.contains(signature.toString())) {
                return;
            }
            try (Connection c = DB.newConnection(); Statement s = c.createStatement()) {
                Set<String> existing = new HashSet<>();
                try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                        + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?")) {
                    ps.setString(1, table.toUpperCase(Locale.ROOT));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            existing.add(rs.getString(1));
                        }
                    }
                }
                if (existing.isEmpty()) {
                    List<String> defs = new ArrayList<>();
                    columns.forEach((name, p) -> defs.add(q(name) + " " + p.getColumnType() + (p.isPrimaryKey() ? " PRIMARY KEY" : "")));
                    s.execute("CREATE TABLE IF NOT EXISTS " + q(table) + " (" + String.join(", ", defs) + ")");
                } else {
                    for (Map.Entry<String, DynamicProperty> col : columns.entrySet()) {
                        if (!existing.contains(col.getKey())) {
                            s.execute("ALTER TABLE " + q(table) + " ADD COLUMN IF NOT EXISTS " + q(col.getKey()) + " "
                                    + col.getValue().getColumnType());
                        }
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
            READY.add(signature.toString());
        }
    }

    // ---- reading

    /**
     * Objects of the full type with the selected properties read (select: comma-separated names,
     * "*" or empty for all; "ref.prop" reads "ref"); the key is always read. limit <= 0: all rows.
     */
    public static DynamicObject[] load(DynamicObjectType type, String select, QFilter[] filters, String orderBy,
            int offset, int limit) {
        List<DynamicProperty> props = new ArrayList<>();
        if (type.getPrimaryKey() != null) {
            props.add(type.getPrimaryKey());
        }
        if (isAll(select)) {
            for (DynamicProperty p : columnProperties(type)) {
                if (!props.contains(p)) {
                    props.add(p);
                }
            }
        } else {
            for (String item : select.split(",")) {
                String name = item.trim().split("\\.")[0];
                DynamicProperty p = type.getProperty(name);
                if (p == null) {
                    throw new KDBizException("entity " + type.getName() + " has no property " + name);
                }
                if (p.getColumnType() != null && !props.contains(p)) {
                    props.add(p);
                }
            }
        }
        Sql sql = new Sql(type);
        List<String> exprs = new ArrayList<>();
        for (DynamicProperty p : props) {
            exprs.add("T0." + q(column(p)));
        }
        List<Object[]> rows = sql.select(exprs, filters, orderBy, offset, limit);
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject o = new DynamicObject(type);
            for (int j = 0; j < props.size(); j++) {
                o.setValue(props.get(j), rows.get(i)[j]);
            }
            o.getDataEntityState().setFromDatabase(true);
            objects[i] = o;
        }
        return objects;
    }

    /** The object of that key with all properties, or null. */
    public static DynamicObject loadSingle(DynamicObjectType type, Object pk) {
        DynamicObject[] found = load(type, "*", new QFilter[]{pkFilter(type, pk)}, null, 0, 1);
        return found.length == 0 ? null : found[0];
    }

    /** Plain objects whose properties are the select items as written ("ref.prop", or the alias of "x as y"). */
    public static DynamicObjectCollection query(DynamicObjectType type, String select, QFilter[] filters,
            String orderBy, int top) {
        Sql sql = new Sql(type);
        DynamicObjectType resultType = new DynamicObjectType(type.getName());
        List<String> exprs = sql.selectItems(select, resultType);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] row : sql.select(exprs, filters, orderBy, 0, top)) {
            DynamicObject o = new DynamicObject(resultType);
            for (int j = 0; j < row.length; j++) {
                o.setValue((DynamicProperty) resultType.getProperties().get(j), row[j]);
            }
            result.add(o);
        }
        return result;
    }

    public static DataSet queryDataSet(DynamicObjectType type, String select, QFilter[] filters, String orderBy,
            int top) {
        Sql sql = new Sql(type);
        DynamicObjectType resultType = new DynamicObjectType(type.getName());
        List<String> exprs = sql.selectItems(select, resultType);
        List<Object[]> rows = sql.select(exprs, filters, orderBy, 0, top);
        String[] names = new String[exprs.size()];
        for (int j = 0; j < names.length; j++) {
            DynamicProperty p = (DynamicProperty) resultType.getProperties().get(j);
            names[j] = p.getName();
            for (Object[] row : rows) {
                row[j] = p.convert(row[j]);
            }
        }
        return new DataSet(names, rows);
    }

    public static List<Object> queryPrimaryKeys(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        DynamicProperty pk = primaryKey(type);
        List<Object> keys = new ArrayList<>();
        for (Object[] row : new Sql(type).select(Collections.singletonList("T0." + q(column(pk))), filters, orderBy, 0, top)) {
            keys.add(pk.convert(row[0]));
        }
        return keys;
    }

    public static int count(DynamicObjectType type, QFilter[] filters) {
        List<Object[]> rows = new Sql(type).select(Collections.singletonList("COUNT(*)"), filters, null, 0, 0);
        return ((Number) rows.get(0)[0]).intValue();
    }

    public static boolean exists(DynamicObjectType type, QFilter[] filters) {
        return !new Sql(type).select(Collections.singletonList("1"), filters, null, 0, 1).isEmpty();
    }

    public static QFilter pkFilter(DynamicObjectType type, Object pk) {
        return new QFilter(primaryKey(type).getName(), "=", pk);
    }

    // ---- writing

    /** Inserts new objects (an empty key gets a fresh id) and updates stored ones, in one transaction. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject o : objects) {
                    DynamicObjectType type = o.getDataEntityType();
                    ensureTable(type);
                    DynamicProperty pk = type.getPrimaryKey();
                    Object id = pk == null ? null : o.getValue(pk);
                    boolean empty = id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
                    if (pk != null && empty) {
                        o.setValue(pk, pk.getPropertyType() == String.class
                                ? DB.genStringIds(type.getAlias(), 1)[0] : ID.genLongId());
                        insert(o);
                    } else if (pk == null || update(o) == 0) {
                        insert(o);
                    }
                    o.getDataEntityState().setFromDatabase(true);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    /** Writes the set or read properties of stored objects, in one transaction. */
    public static void update(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject o : objects) {
                    ensureTable(o.getDataEntityType());
                    update(o);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Deletes the rows matching all filters; answers how many. */
    public static int delete(DynamicObjectType type, QFilter[] filters) {
        Sql sql = new Sql(type);
        String where = sql.where(filters);
        String stmt;
        if (sql.joins.length() == 0) {
            stmt = "DELETE FROM " + q(type.getAlias()) + " T0" + where;
        } else {
            String pk = q(column(primaryKey(type)));
            stmt = "DELETE FROM " + q(type.getAlias()) + " WHERE " + pk + " IN (SELECT T0." + pk + " FROM "
                    + q(type.getAlias()) + " T0" + sql.joins + where + ")";
        }
        return DB.execute(ROUTE, stmt, sql.params.toArray());
    }

    private static void insert(DynamicObject o) {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty p : columnProperties(o.getDataEntityType())) {
            if (p instanceof CreateDateProp && o.getValue(p) == null) {
                o.setValue(p, new Timestamp(System.currentTimeMillis()));
            }
            if (!cols.contains(q(column(p)))) {
                cols.add(q(column(p)));
                values.add(p.toDbValue(o.getValue(p)));
            }
        }
        DB.execute(ROUTE, "INSERT INTO " + q(o.getDataEntityType().getAlias()) + " (" + String.join(", ", cols)
                + ") VALUES (" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
    }

    private static int update(DynamicObject o) {
        DynamicObjectType type = o.getDataEntityType();
        DynamicProperty pk = primaryKey(type);
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty p : columnProperties(type)) {
            if (!p.isPrimaryKey() && (!o.getDataEntityState().getFromDatabase() || o.isChanged(p))) {
                sets.add(q(column(p)) + " = ?");
                values.add(p.toDbValue(o.getValue(p)));
            }
        }
        values.add(pk.toDbValue(o.getValue(pk)));
        if (sets.isEmpty()) {
            return exists(type, new QFilter[]{pkFilter(type, o.getValue(pk))}) ? 1 : 0;
        }
        return DB.execute(ROUTE, "UPDATE " + q(type.getAlias()) + " SET " + String.join(", ", sets) + " WHERE "
                + q(column(pk)) + " = ?", values.toArray());
    }

    // ---- helpers

    private static List<DynamicProperty> columnProperties(DynamicObjectType type) {
        List<DynamicProperty> props = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).getColumnType() != null) {
                props.add((DynamicProperty) p);
            }
        }
        return props;
    }

    private static DynamicProperty primaryKey(DynamicObjectType type) {
        if (type.getPrimaryKey() == null) {
            throw new KDBizException("entity " + type.getName() + " has no primary key");
        }
        return type.getPrimaryKey();
    }

    private static String column(DynamicProperty p) {
        return p.getAlias() == null || p.getAlias().isBlank() ? p.getName() : p.getAlias();
    }

    private static boolean isAll(String select) {
        return select == null || select.isBlank() || "*".equals(select.trim());
    }

    private static String q(String identifier) {
        return '"' + identifier.toUpperCase(Locale.ROOT).replace("\"", "") + '"';
    }

    /** One statement on an entity: the joins and parameters its paths and filters need. */
    private static final class Sql {

        final DynamicObjectType root;

        final StringBuilder joins = new StringBuilder();

        final Map<String, String> joined = new HashMap<>();

        final List<Object> params = new ArrayList<>();

        /** Whether this statement reads the attachment rows of the root's records (a subquery of a filter). */
        boolean attachmentRows;

        Sql(DynamicObjectType root) {
            if (root.getAlias() == null || root.getAlias().isBlank()) {
                throw new KDBizException("entity " + root.getName() + " has no table");
            }
            ensureTable(root);
            this.root = root;
        }

        /** The select items as SQL; adds their properties to resultType. */
        List<String> selectItems(String select, DynamicObjectType resultType) {
            List<String> exprs = new ArrayList<>();
            if (isAll(select)) {
                for (DynamicProperty p : columnProperties(root)) {
                    exprs.add("T0." + q(column(p)));
                    resultType.addProperty(new DynamicSimpleProperty(p.getName(), valueType(p)));
                }
                return exprs;
            }
            for (String item : select.split(",")) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+");
                Object[] col = resolve(parts[0].trim());
                exprs.add((String) col[0]);
                String name = parts.length > 1 ? parts[1].trim() : parts[0].trim();
                resultType.addProperty(new DynamicSimpleProperty(name, valueType((DynamicProperty) col[1])));
            }
            return exprs;
        }

        /** Runs SELECT exprs; offset/limit page the rows (limit <= 0 or MAX_VALUE: all). */
        List<Object[]> select(List<String> exprs, QFilter[] filters, String orderBy, int offset, int limit) {
            String where = where(filters);
            String order = orderBy(orderBy);
            StringBuilder sb = new StringBuilder("SELECT ").append(String.join(", ", exprs)).append(" FROM ")
                    .append(q(root.getAlias())).append(" T0").append(joins).append(where).append(order);
            if (offset > 0) {
                sb.append(" OFFSET ").append(offset).append(" ROWS");
            }
            if (limit > 0 && limit < Integer.MAX_VALUE) {
                sb.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
            }
            return DB.query(ROUTE, sb.toString(), params.toArray(), rs -> {
                List<Object[]> rows = new ArrayList<>();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return rows;
            });
        }

        /** " WHERE ..." for all filters (null ones skipped), or "". */
        String where(QFilter[] filters) {
            List<String> terms = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        terms.add("(" + filter(f) + ")");
                    }
                }
            }
            return terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms);
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.isBlank()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                items.add(resolve(parts[0])[0] + (desc ? " DESC" : " ASC"));
            }
            return " ORDER BY " + String.join(", ", items);
        }

        String filter(QFilter f) {
            String sql = condition(f);
            for (QFilter.QFilterNest nest : f.getNests()) {
                sql = "(" + sql + ") " + nest.getOp() + " (" + filter(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String condition(QFilter f) {
            String[] path = f.getProperty().trim().split("\\.");
            if (!attachmentRows && path.length > 1 && root.getProperty(path[0]) instanceof AttachmentProp) {
                Sql rows = new Sql(root);
                rows.attachmentRows = true;
                String term = rows.condition(f);
                params.addAll(rows.params);
                String pk = q(column(primaryKey(root)));
                return "T0." + pk + " IN (SELECT T0." + pk + " FROM " + q(root.getAlias()) + " T0" + rows.joins + " WHERE " + term + ")";
            }
            Object[] col = resolve(f.getProperty());
            String e = (String) col[0];
            DynamicProperty p = (DynamicProperty) col[1];
            boolean text = valueType(p) == String.class;
            String op = String.valueOf(f.getCP()).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            Object value = f.getValue();
            List<Object> values = values(value);
            switch (op) {
                case "is null":
                    if (text) {
                        return "(" + e + " IS NULL OR TRIM(" + e + ") = '')";
                    }
                    return p instanceof BasedataProp ? "(" + e + " IS NULL OR " + e + " = 0)" : e + " IS NULL";
                case "is not null":
                    return "NOT (" + condition(QFilter.isNull(f.getProperty())) + ")";
                case "in":
                case "not in":
                    if (values.isEmpty()) {
                        return "in".equals(op) ? "1 = 0" : "1 = 1";
                    }
                    List<String> marks = new ArrayList<>();
                    for (Object v : values) {
                        params.add(dbValue(p, v));
                        marks.add("?");
                    }
                    return e + ("in".equals(op) ? " IN (" : " NOT IN (") + String.join(", ", marks) + ")";
                case "like":
                case "not like":
                    params.add(value == null ? null : String.valueOf(value));
                    return (text ? e : "CAST(" + e + " AS VARCHAR)") + ("like".equals(op) ? " LIKE ?" : " NOT LIKE ?");
                case "=":
                case "==":
                case "!=":
                case "<>":
                    boolean eq = op.startsWith("=");
                    if (value == null) {
                        return e + (eq ? " IS NULL" : " IS NOT NULL");
                    }
                    if (value instanceof Collection || value.getClass().isArray()) {
                        return condition(new QFilter(f.getProperty(), eq ? "in" : "not in", value));
                    }
                    params.add(dbValue(p, value));
                    return e + (eq ? " = ?" : " <> ?");
                case ">":
                case ">=":
                case "<":
                case "<=":
                    params.add(value == null ? null : dbValue(p, value));
                    return e + " " + op + " ?";
                default:
                    throw new KDBizException("unknown filter operator " + f.getCP() + " in " + f);
            }
        }

        /**
         * The SQL expression and property of a path: "prop" of the root, or "ref.prop" of the
         * entity a reference property points to (joined).
         */
        Object[] resolve(String path) {
            String[] parts = path.trim().split("\\.");
            DynamicObjectType type = root;
            String alias = "T0";
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; ; i++) {
                DynamicProperty p = type.getProperty(parts[i]);
                if (p == null) {
                    throw new KDBizException("entity " + type.getName() + " has no property " + parts[i]);
                }
                if (i == parts.length - 1) {
                    if (p.getColumnType() == null) {
                        throw new KDBizException("property " + path + " of " + root.getName() + " is not stored");
                    }
                    return new Object[]{alias + "." + q(column(p)), p};
                }
                boolean attachments = p instanceof AttachmentProp && "fbasedataid".equalsIgnoreCase(parts[i + 1]);
                if (attachments && ++i == parts.length - 1) {
                    return new Object[]{alias + "." + q(column(p)), p};
                }
                if (!(p instanceof BasedataProp) && !attachments) {
                    throw new KDBizException("property " + parts[i] + " of " + type.getName() + " is not a reference");
                }
                DynamicObjectType ref = EntityMetadataCache.getDataEntityType(attachments ? ATTACHMENTS : ((BasedataProp) p).getBaseEntityId());
                prefix.append(p.getName().toLowerCase(Locale.ROOT)).append('.');
                String refAlias = joined.get(prefix.toString());
                if (refAlias == null) {
                    refAlias = "T" + (joined.size() + 1);
                    joined.put(prefix.toString(), refAlias);
                    String refKey = refAlias + '.' + q(column(primaryKey(ref)));
                    String value = alias + '.' + q(column(p));
                    joins.append(" LEFT JOIN ").append(q(ref.getAlias())).append(' ').append(refAlias).append(" ON ").append(attachments
                            ? "POSITION(',' || CAST(" + refKey + " AS VARCHAR) || ',', ',' || " + value + " || ',') > 0" : refKey + " = " + value);
                }
                alias = refAlias;
                type = ref;
            }
        }

        /** The value converted to the property's type, as the column holds it. */
        private static Object dbValue(DynamicProperty p, Object value) {
            return p.toDbValue(p.convert(value));
        }

        private static List<Object> values(Object value) {
            if (value == null) {
                return Collections.emptyList();
            }
            if (value instanceof Collection) {
                return new ArrayList<>((Collection<?>) value);
            }
            if (value.getClass().isArray()) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(Array.get(value, i));
                }
                return list;
            }
            return new ArrayList<>(Arrays.asList(value));
        }

        /** The type of a plain value read through the property. */
        private static Class<?> valueType(DynamicProperty p) {
            if (p instanceof BasedataProp) {
                return ((BasedataProp) p).getIdType();
            }
            return p.getPropertyType() == LocaleString.class ? String.class : p.getPropertyType();
        }
    }
}
