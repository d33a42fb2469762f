/*
 * Stand-in of the host platform: reads the stored design of a form (bound to its entity) or of
 * an entity, by id.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataReader {

    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    /** The design of the type's table (t_meta_formdesign or t_meta_entitydesign); null when absent. */
    public AbstractMetadata readMeta(String id, IDataEntityType designType, boolean runtime) {
        if (MetadataDao.FORM_DESIGN.equalsIgnoreCase(designType.getName())) {
            FormMetadata form = MetadataDao.readDesign(id, MetaCategory.Form);
            if (form != null && form.getEntityId() != null) {
                kd.bos.metadata.entity.EntityMetadata entity = MetadataDao.readDesign(form.getEntityId(), MetaCategory.Entity);
                if (entity != null) {
                    form.bindEntityMetadata(entity);
                }
            }
            return form;
        }
        return MetadataDao.readDesign(id, MetaCategory.Entity);
    }
}
