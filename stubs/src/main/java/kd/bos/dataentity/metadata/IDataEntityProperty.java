/* Stand-in of the host platform: one property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The column name. */
    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    LocaleString getDisplayName();
}
