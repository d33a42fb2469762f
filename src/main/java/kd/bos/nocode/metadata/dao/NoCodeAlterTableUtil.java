/*
 * Builds an entity's column list from its key, the detail-table columns and the dynamic properties
 * of its fields. It compares that list with the columns the nocode database reports, then either
 * creates the table or adds whatever is missing. The public methods differ only in whether a
 * missing table may be created. All of this runs under TX.notSupported, and column names are
 * compared in upper case.
 */
package kd.bos.nocode.metadata.dao;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.db.tx.TX;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * Creates the table of an entity of a form, or adds the columns of its new fields: the key, for
 * a detail table the key of its record (fid) and its order (fseq), and one column per field.
 * Running it again changes nothing.
 */
public class NoCodeAlterTableUtil {

    /**
     * The one route for every statement here, both the schema read and the DDL.
     */
    private static final DBRoute ROUTE = new DBRoute("nocode");

    public boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding, Object option) {
        return alter(entity, true);
    }

    /** Adds the columns of an extension's fields to the entity's existing table. */
    public boolean createExtTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding, Object option) {
        // With create false, a table that does not exist yet is not made, and false is returned.
        return alter(entity, false);
    }

    public boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding) {
        return alter(entity, true);
    }

    private boolean alter(Entity<?, ?> entity, boolean create) {
        String table = entity.getTableName();
        // No table name means nothing to do, which is reported as false.
        if (table == null || table.isBlank()) {
            return false;
        }
        // Insertion order puts the key first, then fid and fseq, then the fields in item order. A
        // repeated alias keeps its first position and takes its last type.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put(entity.getPkFieldName(), "BIGINT");
        if (entity instanceof EntryEntity) {
            columns.put("fid", "BIGINT");
            columns.put("fseq", "INT");
        }
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field) {
                for (DynamicProperty property : ((Field<?>) item).createDynamicProperties()) {
                    // Properties without a column type get no column.
                    if (property.getColumnType() != null) {
                        columns.put(property.getAlias(), property.getColumnType());
                    }
                }
            }
        }
        // DDL commits the transaction it runs in, so it runs outside the caller's.
        try (TXHandle tx = TX.notSupported()) {
            Set<String> existing = existingColumns(table);
            // An empty column set is taken to mean the table does not exist yet.
            if (existing.isEmpty()) {
                if (!create) {
                    return false;
                }
                StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
                // For example, key fpk with one field ftext VARCHAR(50) builds "CREATE TABLE t
                // (fpk BIGINT PRIMARY KEY, ftext VARCHAR(50), ", and the substring below trims the
                // trailing ", " before the ")" is added.
                columns.forEach((name, type) -> sql.append(name).append(' ').append(type)
                        .append(name.equals(entity.getPkFieldName()) ? " PRIMARY KEY, " : ", "));
                DB.execute(ROUTE, sql.substring(0, sql.length() - 2) + ")");
                return true;
            }
            boolean altered = false;
            for (Map.Entry<String, String> column : columns.entrySet()) {
                // Each name is upper-cased before the lookup, so a column already present is
                // matched whatever case the code uses for it.
                if (!existing.contains(column.getKey().toUpperCase(Locale.ROOT))) {
                    // One ALTER per missing column. The method returns true if at least one column
                    // was added, and false if the table already had them all.
                    DB.execute(ROUTE, "ALTER TABLE " + table + " ADD COLUMN " + column.getKey() + " " + column.getValue());
                    altered = true;
                }
            }
            return altered;
        }
    }

    private Set<String> existingColumns(String table) {
        return DB.query(ROUTE, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?",
                new Object[]{table.toUpperCase(Locale.ROOT)}, rs -> {
                    Set<String> names = new TreeSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
    }
}
