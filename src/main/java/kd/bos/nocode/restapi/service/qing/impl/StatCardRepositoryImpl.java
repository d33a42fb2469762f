/*
 * Stores statistic cards in two JSON lists. Each user's bos_nocode_stat_card row per app and form
 * keeps the card definitions in order, and each bos_nocode_list_schema view keeps {cardId,
 * display} entries. Reads join the two by cardId. Saving writes the user's row and then makes sure
 * the user's active view lists the card, and deleting removes the card from every row and view
 * that mentions it. A blank JSON column counts as an empty list.
 */
package kd.bos.nocode.restapi.service.qing.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cards are kept, in their order, in the config (JSON list) of the user's bos_nocode_stat_card row
 * of the form; a list view's statCards (JSON list of {cardId, display}) says which it shows.
 */
public class StatCardRepositoryImpl implements StatCardRepository {

    /**
     * Created once when the class loads and shared by every instance.
     */
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();

    private static final String ENTITY = "bos_nocode_stat_card";

    private static final String SCHEMA_ENTITY = "bos_nocode_list_schema";

    private static final String SELECT = "appId,formId,userId,config";

    /** The cards of the view's user and form in their order, each with display as the view says. */
    @Override
    public List<Map<String, Object>> getStatCards(long schemaId) {
        List<Map<String, Object>> cards = new ArrayList<>();
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, SCHEMA_ENTITY);
        if (schema == null) {
            return cards;
        }
        Map<Object, Object> displays = new HashMap<>();
        readList(schema.getString("statCards")).forEach(e -> displays.put(e.get("cardId"), e.get("display")));
        // Rows are matched only by the view's form and user, so cards from every app row of that
        // form are joined, in load order.
        QFilter[] filters = {new QFilter("formId", "=", schema.getString("formId")),
                new QFilter("userId", "=", schema.getLong("userId"))};
        for (DynamicObject statCard : BusinessDataServiceHelper.load(ENTITY, SELECT, filters)) {
            for (Map<String, Object> card : readList(statCard.getString("config"))) {
                // display is true only when the view holds Boolean true for that cardId; a card
                // the view does not list is false. A view [{cardId:"7",display:true}] with config
                // [{cardId:"7"},{cardId:"8"}] shows 7 and hides 8.
                card.put("display", Boolean.TRUE.equals(displays.get(card.get("cardId"))));
                cards.add(card);
            }
        }
        return cards;
    }

    @Override
    public void update(long schemaId, List<Map<String, Object>> statCards) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, SCHEMA_ENTITY);
        // An unknown view is left alone; a known one has its whole statCards replaced.
        if (schema != null) {
            schema.set("statCards", SerializationUtils.toJsonString(statCards));
            SaveServiceHelper.update(schema);
        }
    }

    /** Puts the card (all but its qingCardParams) in the user's list and shows it in the active view. */
    @Override
    public void saveOrUpdateCard(Map<String, Object> card) {
        // The app id comes from the card's cardPath.
        String appId = (String) card.get("cardPath");
        String formId = (String) card.get("formId");
        // String.valueOf lets userId arrive as a number or as text; anything that is not a long
        // throws NumberFormatException.
        long userId = Long.parseLong(String.valueOf(card.get("userId")));
        String cardId = (String) card.get("cardId");
        DynamicObject statCard = getStatCard(appId, formId, userId);
        if (statCard == null) {
            statCard = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            statCard.set("appId", appId);
            statCard.set("formId", formId);
            statCard.set("userId", userId);
        }
        Map<String, Object> row = new LinkedHashMap<>(card);
        // qingCardParams is dropped, so the user's list holds only the card's other keys.
        row.remove("qingCardParams");
        List<Map<String, Object>> config = readList(statCard.getString("config"));
        int index = indexOf(config, cardId);
        // An existing card is replaced in place so the order stays; a new card goes last.
        if (index < 0) {
            config.add(row);
        } else {
            config.set(index, row);
        }
        statCard.set("config", SerializationUtils.toJsonString(config));
        saveStatCard(statCard);

        long schemaId = LIST_SCHEMA_SERVICE.getActiveSchemaId(userId, formId);
        List<Map<String, Object>> statCards = readList(BusinessDataServiceHelper.loadSingle(schemaId, SCHEMA_ENTITY).getString("statCards"));
        // A card goes into the active view, shown, only if the view does not list it yet. An entry
        // already there keeps its display, so updating a hidden card leaves it hidden.
        if (indexOf(statCards, cardId) < 0) {
            Map<String, Object> shown = new HashMap<>(2);
            shown.put("cardId", cardId);
            shown.put("display", Boolean.TRUE);
            statCards.add(shown);
            update(schemaId, statCards);
        }
    }

    @Override
    public DynamicObject getStatCard(String appId, String formId, long userId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, SELECT, new QFilter[]{new QFilter("appId", "=", appId),
                new QFilter("formId", "=", formId), new QFilter("userId", "=", userId)});
    }

    @Override
    public void saveStatCard(DynamicObject statCard) {
        SaveServiceHelper.save(new DynamicObject[]{statCard});
    }

    /** The row whose list holds the card, or null. */
    @Override
    public DynamicObject getByCardId(String cardId) {
        // like matches substrings, so id 12 also loads rows holding 123. The exact cardId check
        // keeps only a row that really has the card, returning the first one found.
        for (DynamicObject statCard : BusinessDataServiceHelper.load(ENTITY, SELECT, containing("config", cardId))) {
            if (indexOf(readList(statCard.getString("config")), cardId) >= 0) {
                return statCard;
            }
        }
        return null;
    }

    /** Removes the cards from the users' lists and from the views. */
    @Override
    public void deleteCards(List<String> cardIds) {
        for (String cardId : cardIds) {
            for (DynamicObject statCard : BusinessDataServiceHelper.load(ENTITY, SELECT, containing("config", cardId))) {
                List<Map<String, Object>> config = readList(statCard.getString("config"));
                // Exact match on cardId, so rows loaded only by a substring match are saved back
                // with the same list.
                config.removeIf(e -> Objects.equals(cardId, e.get("cardId")));
                statCard.set("config", SerializationUtils.toJsonString(config));
                saveStatCard(statCard);
            }
            for (DynamicObject schema : BusinessDataServiceHelper.load(SCHEMA_ENTITY, "statCards", containing("statCards", cardId))) {
                List<Map<String, Object>> statCards = readList(schema.getString("statCards"));
                statCards.removeIf(e -> Objects.equals(cardId, e.get("cardId")));
                // update reloads the view by this primary key before writing.
                update((long) schema.getPkValue(), statCards);
            }
        }
    }

    private static QFilter[] containing(String field, String cardId) {
        return new QFilter[]{new QFilter(field, "like", "%" + cardId + "%")};
    }

    /**
     * The first position whose cardId equals the id, or -1.
     */
    private static int indexOf(List<Map<String, Object>> cards, String cardId) {
        for (int i = 0; i < cards.size(); i++) {
            if (Objects.equals(cardId, cards.get(i).get("cardId"))) {
                return i;
            }
        }
        return -1;
    }

    private static List<Map<String, Object>> readList(String json) {
        // A null or blank column reads as a new empty ArrayList that callers may add to.
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(json, Map.class);
    }
}
