/*
 * Keeps workbench views through the platform's data helpers: each read is one load by a QFilter,
 * and each write builds or loads a DynamicObject and saves it at once. View rows and link rows are
 * written separately. A caller adding a view therefore calls add and then addUserCardSchema, and a
 * caller removing one calls both delete and deleteUserCardSchema.
 */
package kd.bos.nocode.restapi.service.cardschema.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardSchemaRepositoryImpl implements CardSchemaRepository {

    private static final String CARD_SCHEMA = "bos_nocode_cardschema";
    private static final String USER_CARD_SCHEMA = "bos_nocode_wuserschema";

    @Override
    public DynamicObject[] getUserCardSchemas(long userId) {
        // Loads only the userId, schemaId and active fields of every link row of the user.
        return BusinessDataServiceHelper.load(USER_CARD_SCHEMA, "userId,schemaId,active", new QFilter("userId", "=", userId).toArray());
    }

    @Override
    public DynamicObject[] getCardSchemas(Set<Long> schemaIds) {
        return BusinessDataServiceHelper.load(CARD_SCHEMA, "id,name,creater", new QFilter("id", "in", schemaIds).toArray(), "id");
    }

    @Override
    public DynamicObject get(long schemaId) {
        return BusinessDataServiceHelper.loadSingle(schemaId, CARD_SCHEMA);
    }

    @Override
    public DynamicObject add(long userId, String name) {
        DynamicObject cardSchema = BusinessDataServiceHelper.newDynamicObject(CARD_SCHEMA);
        cardSchema.set("name", name);
        // creater holds the id of the user who made the view.
        cardSchema.set("creater", userId);
        SaveServiceHelper.save(new DynamicObject[]{cardSchema});
        return cardSchema;
    }

    @Override
    public void addUserCardSchema(long userId, long schemaId, boolean active) {
        DynamicObject userCardSchema = BusinessDataServiceHelper.newDynamicObject(USER_CARD_SCHEMA);
        userCardSchema.set("userId", userId);
        userCardSchema.set("schemaId", schemaId);
        userCardSchema.set("active", active);
        SaveServiceHelper.save(new DynamicObject[]{userCardSchema});
    }

    @Override
    public void update(long schemaId, String name) {
        // Loads the full row, sets only its name, then saves it with update rather than save.
        DynamicObject cardSchema = get(schemaId);
        cardSchema.set("name", name);
        SaveServiceHelper.update(cardSchema);
    }

    @Override
    public void delete(long schemaId) {
        DeleteServiceHelper.delete(CARD_SCHEMA, new QFilter("id", "=", schemaId).toArray());
    }

    @Override
    public void deleteUserCardSchema(long schemaId) {
        DeleteServiceHelper.delete(USER_CARD_SCHEMA, new QFilter("schemaId", "=", schemaId).toArray());
    }
}
