/*
 * Stand-in of the host platform: the entity type of a Java bean class, mapped on the table of the
 * entity type of the same name (see OrmUtils.getDataEntityType); a bean's properties are read by
 * their getters, names matched case ignored.
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class DataEntityType extends MainEntityType {

    private final Class<?> beanClass;

    public DataEntityType(Class<?> beanClass, MainEntityType table) {
        super(table.getName());
        this.beanClass = beanClass;
        setAlias(table.getAlias());
        setDBRouteKey(table.getDBRouteKey());
        setDisplayName(table.getDisplayName());
        for (IDataEntityProperty p : table.getProperties()) {
            addProperty(((DynamicProperty) p).copy());
        }
    }

    /** A bean's stored row is found by its key, so no snapshot is kept. */
    public void setPkSnapshot(Object bean, PkSnapshotSet snapshots) {
    }

    public Object getPkValue(Object bean) {
        return read(bean, getPrimaryKey().getName());
    }

    /** The row of a bean: the values of its getters for the type's properties it has. */
    public DynamicObject toDynamicObject(Object bean) {
        DynamicObject row = new DynamicObject(this);
        for (IDataEntityProperty p : getProperties()) {
            if (getter(p.getName()) != null) {
                row.set(p.getName(), read(bean, p.getName()));
            }
        }
        return row;
    }

    private Method getter(String property) {
        for (Method method : beanClass.getMethods()) {
            String name = method.getName();
            if (method.getParameterCount() == 0 && (name.equalsIgnoreCase("get" + property) || name.equalsIgnoreCase("is" + property))) {
                return method;
            }
        }
        return null;
    }

    private Object read(Object bean, String property) {
        try {
            return getter(property).invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
