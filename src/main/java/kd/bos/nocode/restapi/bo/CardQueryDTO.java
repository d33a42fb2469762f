/*
 * Takes a card query's filter straight from the query string, as raw text or null when absent.
 */
package kd.bos.nocode.restapi.bo;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.service.util.FilterUtil;

/**
 * What a card query asks for: the filter of its query string.
 */
public class CardQueryDTO {

    private String filter;

    public static CardQueryDTO of(RestApiQueryParam param) {
        CardQueryDTO dto = new CardQueryDTO();
        // Needs the param's request to be set; no escaping is applied to the filter.
        dto.filter = param.getRequest().getHttpQueryString().get(FilterUtil.FILTER);
        return dto;
    }

    public String getFilter() {
        return filter;
    }
}
