/*
 * Stand-in of the host platform: the stored design of an entity: the rows of bos_entitymeta (t_meta_entitydesign).
 */
package kd.bos.metadata.entity;

public class DesignEntityMeta {
}
