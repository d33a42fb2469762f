/*
 * Declares the operations on a user's workbench views, from listing and permission checks to
 * activation, add, update, copy and delete. The three write methods take the request's data item
 * as a map and return the stored view row. create() returns a new CardSchemaServiceImpl on each
 * call.
 */
package kd.bos.nocode.restapi.service.cardschema;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.cardschema.impl.CardSchemaServiceImpl;

/**
 * The workbench views of users: each user has views of cards, one of them active.
 */
public interface CardSchemaService {

    static CardSchemaService create() {
        return new CardSchemaServiceImpl();
    }

    List<Map<String, Object>> getCardSchemas(long userId);

    boolean existCardSchema(long userId);

    boolean existCardSchema(long userId, long schemaId);

    boolean canEdit(long userId, long schemaId);

    void activate(long userId, long schemaId);

    long getActiveSchemaId(long userId);

    DynamicObject addCardSchema(Map<String, Object> dataItem);

    DynamicObject updateCardSchema(Map<String, Object> dataItem);

    DynamicObject copyCardSchema(Map<String, Object> dataItem);

    void deleteCardSchema(long schemaId);
}
