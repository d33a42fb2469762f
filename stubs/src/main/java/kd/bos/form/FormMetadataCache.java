/*
 * Stand-in of the host platform: the form metadata cache; forms are read from the store each
 * time here, so there is nothing to evict.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;

public class FormMetadataCache {

    public static void removeLocalCache(String key) {
    }

    /** The settings of a form: its entity is its design's EntityId (the form id when none). */
    @SuppressWarnings("unchecked")
    public static FormConfig getFormConfig(String formId) {
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId, null);
        if (content == null) {
            throw new KDBizException("form " + formId + " does not exist");
        }
        Object entityId = ((Map<String, Object>) content.get("formmeta")).get("EntityId");
        FormConfig config = new FormConfig();
        config.setEntityTypeId(entityId == null ? formId : entityId.toString());
        return config;
    }
}
