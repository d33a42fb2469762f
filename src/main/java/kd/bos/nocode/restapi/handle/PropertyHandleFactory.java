/*
 * Hands out a new PropertyHandle for the property on each call; handles are not cached.
 */
package kd.bos.nocode.restapi.handle;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The handles of properties; root is the path of the records ("$" for the form itself).
 */
public class PropertyHandleFactory {

    public static PropertyHandle getPropertyHandle(String root, IDataEntityProperty property) {
        return new PropertyHandle(property);
    }
}
