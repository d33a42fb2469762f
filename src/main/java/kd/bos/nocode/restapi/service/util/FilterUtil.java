/*
 * Turns a form's filter text and search text into filters. FilterVisitor parses the filter text
 * against the form's entity type, and FuzzySearchUtils applies the search over its properties.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;

/**
 * The filters of a request: the filter language text (see FilterVisitor) of the query string's
 * "filter", and the search text of a list. All filters of the array apply together.
 */
public class FilterUtil {

    public static final String FILTER = "filter";

    /** Key: whether the query string has a filter; value: its filters on the param's form. */
    public static Pair<Boolean, QFilter[]> getQFilters(RestBaseFilterParam param) {
        String filter = param.getRequest().getHttpQueryString().get(FILTER);
        // A blank or missing filter gives false and an empty array.
        return Pair.of(StringUtils.isNotBlank(filter), getQFilters(param.getFormId(), filter));
    }

    /** The filter of the text on the form's records; an empty array for no text. */
    public static QFilter[] getQFilters(String formId, String filter) {
        return getQFilters(formId, filter, null);
    }

    /** As getQFilters(formId, filter), and the records matching the search text. */
    public static QFilter[] getQFilters(String formId, String filter, String search) {
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isBlank(filter) && StringUtils.isBlank(search)) {
            // Returns before any metadata lookup when both texts are blank.
            return new QFilter[0];
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        // FilterVisitor reads the entity type from here while parsing; the finally block removes
        // it even when parsing throws, so none is left after this call.
        FilterVisitor.mainEntityType.set(type);
        try {
            if (StringUtils.isNotBlank(filter)) {
                QFilter parsed = FilterVisitor.Parse(filter);
                // A parse or search that gives null adds nothing, so the array holds zero to two
                // filters.
                if (parsed != null) {
                    filters.add(parsed);
                }
            }
            if (StringUtils.isNotBlank(search)) {
                // The search runs over the properties of the form's main entity type.
                QFilter searched = FuzzySearchUtils.getSearchQFilter(formId, type.getProperties(), search);
                if (searched != null) {
                    filters.add(searched);
                }
            }
        } finally {
            FilterVisitor.mainEntityType.remove();
        }
        return filters.toArray(new QFilter[0]);
    }
}
