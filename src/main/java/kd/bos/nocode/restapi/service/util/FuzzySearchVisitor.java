/*
 * Turns the search text of a list into query filters for one property at a time. visit picks the
 * filter kind from the property's class: a text property gets a like on itself, a reference gets a
 * like on its name, and an integer or decimal property gets an equality test only when the text
 * parses as that kind of number. Every call builds a new list and keeps no state. Pictures,
 * multi-references and the primary key always give an empty list.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.orm.query.QFilter;

/**
 * The filters by which a property matches the search text of a list ("search" of the params):
 * a text contains it, a reference's name contains it, a number equals it when it is a number.
 * Other properties (dates, pictures, multi-references, the key, ...) give none.
 */
public class FuzzySearchVisitor {

    public Object visit(IDataEntityProperty prop, String ormFullName, Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        // String.valueOf turns a missing "search" entry into the text "null", and trim drops the
        // spaces around the text before any match below.
        String search = String.valueOf(params.get("search")).trim();
        // The exclusions are checked before the type branches, so a primary key that is also a
        // LongProp never gets the number filter.
        if (prop instanceof PictureProp || prop instanceof NoCodeMulRefBillProp
                || (prop instanceof DynamicProperty && ((DynamicProperty) prop).isPrimaryKey())) {
            return filters;
        }
        if (prop instanceof TextProp || prop instanceof VarcharProp) {
            filters.add(QFilter.like(ormFullName, search));
        } else if (prop instanceof BasedataProp) {
            String refEntity = ((BasedataProp) prop).getBaseEntityId();
            // The filter on ".name" is added only when the referenced entity has a "name"
            // property, so it never points at a field that does not exist.
            if (EntityMetadataCache.getDataEntityType(refEntity).getProperty("name") != null) {
                filters.add(QFilter.like(ormFullName + ".name", search));
            }
        } else if ((prop instanceof IntegerProp || prop instanceof LongProp) && search.matches("-?\\d{1,18}")) {
            filters.add(new QFilter(ormFullName, "=", search));
        } else if (prop instanceof DecimalProp && search.matches("-?\\d+(\\.\\d+)?")) {
            filters.add(new QFilter(ormFullName, "=", search));
        }
        return filters;
    }
}
