/*
 * Stand-in of the host platform: the entity types by number (case ignored). A type is read once
 * from the resource /entity/<number>.json (see EntityItemTypes), else from the published metadata
 * of a form (MetadataDao.readDataEntityType), or added with register; its
 * table is created (or given its missing columns) when it is first obtained.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.impl.EntityStore;

public class EntityMetadataCache {

    private static final ConcurrentHashMap<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        if (number == null || number.isBlank()) {
            throw new KDBizException("entity number is empty");
        }
        String key = number.toLowerCase(Locale.ROOT);
        MainEntityType type = TYPES.get(key);
        if (type != null) {
            return type;
        }
        synchronized (TYPES) {
            type = TYPES.get(key);
            if (type == null) {
                type = read(number);
                TYPES.put(key, type);
            }
        }
        EntityStore.ensureTable(type);
        return type;
    }

    /** The type of the form whose metadata id this is; throws when no form has that id. */
    public static MainEntityType getDataEntityTypeById(String id) {
        String number = MetadataDao.getNumberById(id);
        if (number == null) {
            throw new KDBizException("no form has the id " + id);
        }
        return getDataEntityType(number);
    }

    /** Forgets the type; the next get reads it again (a registered type must be registered again). */
    public static void removeDataEntityTypeLocalCache(String number) {
        if (number != null) {
            TYPES.remove(number.toLowerCase(Locale.ROOT));
        }
    }

    /** A type of the same table with only the named properties and the key. */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> propertyNames) {
        MainEntityType full = getDataEntityType(number);
        MainEntityType sub = new MainEntityType(full.getName());
        sub.setAlias(full.getAlias());
        sub.setDBRouteKey(full.getDBRouteKey());
        sub.setDisplayName(full.getDisplayName());
        for (IDataEntityProperty p : full.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            boolean named = propertyNames.stream().anyMatch(n -> n.equalsIgnoreCase(p.getName()));
            if (named || property.isPrimaryKey()) {
                sub.addProperty(property.copy());
            }
        }
        return sub;
    }

    private static MainEntityType read(String number) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity/" + number + ".json");
        if (in == null) {
            in = EntityMetadataCache.class.getResourceAsStream("/entity/" + number.toLowerCase(Locale.ROOT) + ".json");
        }
        if (in == null) {
            MainEntityType published = MetadataDao.readDataEntityType(number);
            if (published == null) {
                throw new KDBizException("entity type " + number + " does not exist");
            }
            return published;
        }
        try (InputStream stream = in) {
            return (MainEntityType) EntityItemTypes.fromJsonString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
