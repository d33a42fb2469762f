/*
 * Declares the save, read, delete and figure calls for analysis cards keyed by a string card id.
 * create() returns a new QingProxyServiceImpl on each call.
 */
package kd.bos.nocode.restapi.service.qing;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.service.qing.impl.QingProxyServiceImpl;

/**
 * The analysis-card engine: keeps the definitions (params) of statistic cards by card id.
 */
public interface QingProxyService {

    static QingProxyService create() {
        return new QingProxyServiceImpl();
    }

    /** Saves the card's params; a blank cardId gives a new id, else the same id. */
    String saveOrUpdateQingCard(Map<String, Object> card);

    Map<String, Object> getQingCardParams(String cardId);

    /**
     * Only the form and the filters of the saved params.
     */
    Map<String, Object> getQingCardFilterParams(String cardId);

    /** Answers the ids that were deleted. */
    List<String> deleteQingCard(List<String> cardIds);

    /** The figures of the card, computed from the records of its form. */
    Map<String, Object> getQingCardData(String cardId);
}
