/*
 * Stand-in of the host platform: the designer's save of a new form: its content map {id, formmeta,
 * entitymeta} is read into metadata and saved through the metadata DAO; answers {success, errors}.
 * A form whose number is published already (RuntimeFormMeta) is refused with "Duplicate entry".
 */
package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DesignerData {

    @SuppressWarnings("unchecked")
    public Map<String, Object> save(Map<String, Object> content) {
        FormMetadata form = MetadataSerializer.fromMap((Map<String, Object>) content.get("formmeta"), FormMetadata.class);
        if (QueryServiceHelper.exists("RuntimeFormMeta", new QFilter[]{new QFilter("number", "=", form.getKey())})) {
            throw new KDBizException("Duplicate entry '" + form.getKey() + "' for key 'RuntimeFormMeta.number'");
        }
        Map<String, Object> entity = (Map<String, Object>) content.get("entitymeta");
        return MetadataDao.save(form, entity == null ? null : MetadataSerializer.fromMap(entity, EntityMetadata.class));
    }
}
