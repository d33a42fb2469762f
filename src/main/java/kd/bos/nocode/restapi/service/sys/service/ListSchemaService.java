/*
 * Declares the operations on a form's per-user list views: reading, adding, copying, updating and
 * deleting views and their filters, and choosing the active one. create is how callers get an
 * implementation.
 */
package kd.bos.nocode.restapi.service.sys.service;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.sys.service.impl.ListSchemaServiceImpl;
import kd.bos.orm.query.QFilter;

/**
 * The list views ("schemas") of forms, per user: which fields, filters, order and statistic
 * cards a list shows.
 */
public interface ListSchemaService {

    /**
     * Builds a new ListSchemaServiceImpl on each call; no instance is shared between callers.
     */
    static ListSchemaService create() {
        return new ListSchemaServiceImpl();
    }

    List<Map<String, Object>> get(long userId, String formId);

    DynamicObject add(Map<String, Object> dataItem);

    Optional<DynamicObject> getSchemaDetails(long schemaId);

    DynamicObject update(Map<String, Object> dataItem);

    void delete(long schemaId);

    List<Map<String, Object>> getFilterRows(long schemaId);

    QFilter[] getSchemaFilters(long schemaId);

    boolean isDefaultSchema(DynamicObject schemaDetails);

    DynamicObject copy(Map<String, Object> dataItem);

    boolean exist(long userId, String formId);

    void activate(long userId, String formId, long schemaId);

    Map<String, Object> getActiveSchema(long userId, String formId);

    long getActiveSchemaId(long userId, String formId);

    int count(long userId, String formId);
}
