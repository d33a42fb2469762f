/*
 * Declares the storage of workbench views: the view rows themselves, and the per-user link rows
 * that carry the active flag. create() hands out a new CardSchemaRepositoryImpl on every call.
 */
package kd.bos.nocode.restapi.service.cardschema;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.cardschema.impl.CardSchemaRepositoryImpl;

/**
 * The stored views (bos_nocode_cardschema) and the links of users to them (bos_nocode_wuserschema).
 */
public interface CardSchemaRepository {

    static CardSchemaRepository create() {
        return new CardSchemaRepositoryImpl();
    }

    DynamicObject[] getUserCardSchemas(long userId);

    /** The views of those ids, ordered by id. */
    DynamicObject[] getCardSchemas(Set<Long> schemaIds);

    DynamicObject get(long schemaId);

    /** Saves a new view of the user. */
    DynamicObject add(long userId, String name);

    /**
     * Adds one link row; nothing in this contract clears the active flag of the user's other
     * links, so that is up to the caller.
     */
    void addUserCardSchema(long userId, long schemaId, boolean active);

    void update(long schemaId, String name);

    void delete(long schemaId);

    /** Removes the links of all users to the view. */
    void deleteUserCardSchema(long schemaId);
}
