/*
 * Forwards card params to AnalysisCardServer. Saving gives a card an id if it has none, and reads
 * return copies or empty maps. A data request checks the user's view permission on the card's form
 * before asking the server for figures.
 */
package kd.bos.nocode.restapi.service.qing.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.qing.AnalysisCardServer;

/**
 * The cards of the analysis-card server (AnalysisCardServer): their params and figures.
 */
public class QingProxyServiceImpl implements QingProxyService {

    @Override
    public String saveOrUpdateQingCard(Map<String, Object> card) {
        // cardId must be a String or null; any other type fails the cast.
        String cardId = (String) card.get("cardId");
        if (StringUtils.isBlank(cardId)) {
            cardId = String.valueOf(ID.genLongId());
        }
        // The caller's map is copied so that adding cardId leaves it unchanged, and the stored
        // params always carry their own id.
        Map<String, Object> params = new HashMap<>(card);
        params.put("cardId", cardId);
        AnalysisCardServer.save(cardId, params);
        return cardId;
    }

    /** {formId, filters, qingCardParams, ...} as saved; {} for an unknown card. */
    @Override
    public Map<String, Object> getQingCardParams(String cardId) {
        Map<String, Object> params = AnalysisCardServer.get(cardId);
        // A shallow copy: callers may add or remove keys without touching the server's map, but
        // nested lists are shared.
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }

    /** {formId, filters} of the card; {} for an unknown card. */
    @Override
    public Map<String, Object> getQingCardFilterParams(String cardId) {
        Map<String, Object> params = getQingCardParams(cardId);
        Map<String, Object> filterParams = new HashMap<>(2);
        if (!params.isEmpty()) {
            filterParams.put("formId", params.get("formId"));
            // A card saved without filters reports an empty list rather than null.
            filterParams.put("filters", params.getOrDefault("filters", new ArrayList<>(0)));
        }
        return filterParams;
    }

    @Override
    public List<String> deleteQingCard(List<String> cardIds) {
        List<String> deleted = new ArrayList<>(cardIds.size());
        for (String cardId : cardIds) {
            // Only the ids the server reports as deleted are returned, in input order.
            if (AnalysisCardServer.delete(cardId)) {
                deleted.add(cardId);
            }
        }
        return deleted;
    }

    /** The user must be allowed to view the card's form. */
    @Override
    public Map<String, Object> getQingCardData(String cardId) {
        Map<String, Object> params = getQingCardParams(cardId);
        // The check runs before any figures are computed; an unknown card reaches it with a null
        // formId.
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.view, (String) params.get("formId"));
        return AnalysisCardServer.figures(params);
    }
}
