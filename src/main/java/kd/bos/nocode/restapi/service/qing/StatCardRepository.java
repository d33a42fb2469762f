/*
 * Declares statistic-card storage in two places that must be kept in step on save and delete: the
 * per-user card list and each list view's statCards. create() returns a new
 * StatCardRepositoryImpl.
 */
package kd.bos.nocode.restapi.service.qing;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.qing.impl.StatCardRepositoryImpl;

/**
 * The statistic cards of users: per (app, form, user) a bos_nocode_stat_card row whose config is
 * the ordered list of cards; per list view the cards it shows (its statCards).
 */
public interface StatCardRepository {

    static StatCardRepository create() {
        return new StatCardRepositoryImpl();
    }

    List<Map<String, Object>> getStatCards(long schemaId);

    void update(long schemaId, List<Map<String, Object>> statCards);

    void saveOrUpdateCard(Map<String, Object> card);

    /**
     * Null when the user has no row for that app and form.
     */
    DynamicObject getStatCard(String appId, String formId, long userId);

    void saveStatCard(DynamicObject statCard);

    DynamicObject getByCardId(String cardId);

    void deleteCards(List<String> cardIds);
}
