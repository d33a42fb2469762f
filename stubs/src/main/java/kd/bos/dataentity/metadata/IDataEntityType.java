/* Stand-in of the host platform: the type of a data entity (a table and its properties). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    /** The table name. */
    String getAlias();

    void setAlias(String alias);

    String getDBRouteKey();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    Object clone() throws CloneNotSupportedException;
}
