/*
 * Stand-in of the host platform: the entry of the former names of base data.
 */
package kd.bos.metadata.entity;

public class NameVersionEntryEntity extends EntryEntity<NameVersionEntryEntity> {
}
