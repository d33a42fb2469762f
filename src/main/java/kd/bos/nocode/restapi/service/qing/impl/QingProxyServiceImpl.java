package kd.bos.nocode.restapi.service.qing.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.qing.AnalysisCardServer;

/**
 * The analysis-card engine of this server: the params of each card, as JSON, by card id.
 */
public class QingProxyServiceImpl implements QingProxyService {

    private static final Map<String, String> CARDS = new ConcurrentHashMap<>();

    @Override
    public String saveOrUpdateQingCard(Map<String, Object> card) {
        String cardId = (String) card.get("cardId");
        if (StringUtils.isBlank(cardId)) {
            cardId = String.valueOf(ID.genLongId());
        }
        Map<String, Object> params = new HashMap<>(card);
        params.put("cardId", cardId);
        CARDS.put(cardId, SerializationUtils.toJsonString(params));
        return cardId;
    }

    /** {formId, filters, qingCardParams, ...} as saved; {} for an unknown card. */
    @Override
    public Map<String, Object> getQingCardParams(String cardId) {
        String params = CARDS.get(cardId);
        return params == null ? new HashMap<>() : SerializationUtils.fromJsonString(params, Map.class);
    }

    /** {formId, filters} of the card; {} for an unknown card. */
    @Override
    public Map<String, Object> getQingCardFilterParams(String cardId) {
        Map<String, Object> params = getQingCardParams(cardId);
        Map<String, Object> filterParams = new HashMap<>(2);
        if (!params.isEmpty()) {
            filterParams.put("formId", params.get("formId"));
            filterParams.put("filters", params.getOrDefault("filters", new ArrayList<>(0)));
        }
        return filterParams;
    }

    @Override
    public List<String> deleteQingCard(List<String> cardIds) {
        List<String> deleted = new ArrayList<>(cardIds.size());
        for (String cardId : cardIds) {
            if (CARDS.remove(cardId) != null) {
                deleted.add(cardId);
            }
        }
        return deleted;
    }

    /** The user must be allowed to view the card's form. */
    @Override
    public Map<String, Object> getQingCardData(String cardId) {
        Map<String, Object> params = getQingCardParams(cardId);
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.view, (String) params.get("formId"));
        return AnalysisCardServer.figures(params);
    }
}
