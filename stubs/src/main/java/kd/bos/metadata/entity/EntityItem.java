/*
 * Stand-in of the host platform: an item of an entity metadata: an entity or a field.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
}
