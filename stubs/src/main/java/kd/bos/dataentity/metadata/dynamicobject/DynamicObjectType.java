/*
 * Stand-in of the host platform: the type of DynamicObjects: a name, a table (alias) and its
 * properties, looked up by name ignoring case.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;

    private String alias;

    private String dbRouteKey;

    private LocaleString displayName;

    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private Map<String, DynamicProperty> byName = new HashMap<>();

    private DynamicProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Adds the property at the end; a property marked primary key becomes the key. */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
        if (property.isPrimaryKey()) {
            primaryKey = property;
        }
    }

    /** The property of that name (case ignored), or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The display name; the name when none is set. */
    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** A copy with copies of the properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.byName = new HashMap<>();
        copy.primaryKey = null;
        for (IDataEntityProperty p : properties) {
            copy.addProperty(((DynamicProperty) p).copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
