/*
 * Builds one fuzzy-search filter for an entity from the search text. Each property that has a
 * non-blank alias and is not a password text field is handed to FuzzySearchVisitor with its full
 * ORM field name and a map holding the text under "search". The filters from all properties are
 * flattened into one list and joined with OR, so a row matches if any field matches.
 */
package kd.bos.nocode.restapi.service.util;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.orm.query.QFilter;

// 模糊搜索查询工具类
public abstract class FuzzySearchUtils {
    private static final Log logger= LogFactory.getLog(FuzzySearchUtils.class);

    public static QFilter getSearchQFilter(String formId, Collection<IDataEntityProperty> properties,String searchText) {
        FuzzySearchVisitor propertyVisitor=new FuzzySearchVisitor();
        ImmutableMap<String, Object> paramMap = new ImmutableMap.Builder<String, Object>().put("search", searchText).build();
        // Each visit returns a list of filters, possibly empty, so flatMap merges them into one
        // list.
        List<QFilter> qFilters = properties.stream()
                .filter(property -> StringUtils.isNotBlank(property.getAlias()))
                .filter(FuzzySearchUtils::canSearch)
                .flatMap(property -> ((List<QFilter>) propertyVisitor.visit(property, FilterField.buildPropORMFullName(property), paramMap)).stream())
                .collect(Collectors.toList());
        // Filters are chained left to right with OR, e.g. a.or(b).or(c); with no searchable
        // property the result is null.
        QFilter filter = qFilters.stream().reduce((f1, f2) -> f1.or(f2)).orElse(null);
        logger.debug("fuzzy search filter: {}", Objects.toString(filter));
        return filter;
    }

    /**
     * Password text properties are excluded so their values are never matched by search text.
     */
    private static boolean canSearch(IDataEntityProperty property) {
        if (property instanceof NoCodeTextProp && ((NoCodeTextProp) property).isPassword()) {
            return false;
        }
        return true;
    }

}
