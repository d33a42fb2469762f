package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.EntryEntity;

/**
 * A detail table of a no-code form.
 */
public class NoCodeEntryEntity extends EntryEntity<NoCodeEntryEntity> {
}
