/*
 * Stand-in of the host platform: one published row of an entity (stored in t_meta_entityruntime);
 * type 0 holds the entity metadata.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.RuntimeMeta;

public class RuntimeEntityMeta extends RuntimeMeta {
}
