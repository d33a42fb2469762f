/*
 * Declares reading and deleting the links between cards and the views that show them; create is
 * how callers get an implementation.
 */
package kd.bos.nocode.restapi.service.sys.repository;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.service.sys.repository.impl.CardRepositoryImpl;

/**
 * The places of cards in workbench views (bos_nocode_cardcontainer rows of type 0).
 */
public interface CardRepository {

    /**
     * Builds a new CardRepositoryImpl on each call.
     */
    static CardRepository create() {
        return new CardRepositoryImpl();
    }

    List<Long> getSchemaIds(Long cardId);

    /** The views of each card, keyed by the card id as text. */
    Map<String, List<Long>> getCardId2SchemaIds(List<Long> cardIds);

    void deleteBySchemaId(long schemaId);
}
