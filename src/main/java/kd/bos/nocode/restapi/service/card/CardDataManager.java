/*
 * Maps card types to their data queries in a static EnumMap filled once at class load; the same
 * query instances serve every call, so a query must not keep per-call state.
 */
package kd.bos.nocode.restapi.service.card;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.service.card.impl.FormListQuery;
import kd.bos.nocode.restapi.service.card.impl.FrequentlyUsedAppQuery;
import kd.bos.nocode.restapi.service.card.impl.OperationEntryQuery;
import kd.bos.nocode.restapi.service.qing.QingProxyService;

/**
 * The data query of each card type; null for a type without data.
 */
public class CardDataManager {

    private static final Map<CardTypeEnum, CardDataQuery> QUERIES = new EnumMap<>(CardTypeEnum.class);

    static {
        QUERIES.put(CardTypeEnum.OPERATION_ENTRY, new OperationEntryQuery());
        QUERIES.put(CardTypeEnum.FORM_LIST, new FormListQuery());
        QUERIES.put(CardTypeEnum.FREQUENTLY_USED_APP, new FrequentlyUsedAppQuery());
        // Statistics cards delegate to a new proxy service on each call, passing the config's
        // qingCardId cast to String.
        QUERIES.put(CardTypeEnum.STATISTICS, config -> QingProxyService.create().getQingCardData((String) config.get("qingCardId")));
    }

    public static CardDataQuery getQuery(CardTypeEnum type) {
        return QUERIES.get(type);
    }
}
