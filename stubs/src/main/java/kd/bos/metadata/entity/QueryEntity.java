/*
 * Stand-in of the host platform: the root entity of a query.
 */
package kd.bos.metadata.entity;

public class QueryEntity extends MainEntity {
}
