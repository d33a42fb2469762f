/*
 * A single-method interface, so a lambda can serve as a card query.
 */
package kd.bos.nocode.restapi.service.card;

import java.util.Map;

/**
 * The data a card shows, computed from its configuration.
 */
public interface CardDataQuery {

    Map<String, Object> execute(Map<String, Object> config);
}
