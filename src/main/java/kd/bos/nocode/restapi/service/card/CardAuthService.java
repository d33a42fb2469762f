/*
 * Creates a new card visibility service on each call to create.
 */
package kd.bos.nocode.restapi.service.card;

/**
 * The visibility rules of cards.
 */
public class CardAuthService {

    public static CardAuthService create() {
        return new CardAuthService();
    }
}
