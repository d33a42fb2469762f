/*
 * Stand-in of the host platform: the hooks other services of the host join into a publish; this
 * host has no such services.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MsMetadataDaoFacade {

    public void beforeSaveRuntimeMeta(IMetadataDaoPlugIn plugIn, FormMetadata formMeta) {
    }

    public void afterSaveRuntimeMeta(IMetadataDaoPlugIn plugIn, FormMetadata formMeta) {
    }

    public void beforeBeforeTransaction(IMetadataDaoPlugIn plugIn, FormMetadata formMeta, EntityMetadata entityMeta) {
    }

    public void beforeEndTransaction(IMetadataDaoPlugIn plugIn, FormMetadata formMeta, EntityMetadata entityMeta) {
    }
}
