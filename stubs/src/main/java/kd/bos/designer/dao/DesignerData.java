/*
 * Stand-in of the host platform: the designer's save of a form: its content map {id, formmeta,
 * entitymeta} is read into metadata and saved through the metadata DAO; answers {success, errors}.
 */
package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class DesignerData {

    @SuppressWarnings("unchecked")
    public Map<String, Object> save(Map<String, Object> content) {
        FormMetadata form = MetadataSerializer.fromMap((Map<String, Object>) content.get("formmeta"), FormMetadata.class);
        Map<String, Object> entity = (Map<String, Object>) content.get("entitymeta");
        return MetadataDao.save(form, entity == null ? null : MetadataSerializer.fromMap(entity, EntityMetadata.class));
    }
}
