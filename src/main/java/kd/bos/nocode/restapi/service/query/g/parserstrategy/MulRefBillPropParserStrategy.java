/*
 * Builds filters for a field that holds several referenced values stored as comma-separated text.
 * CS and NC become like and not like with contains hints. Other operators go on only if
 * isContainOp accepts them. The number of items that getItemValues returns then decides between a
 * direct filter on the field and an id filter computed by buildMultiFilter, which reads the
 * current entity from FilterVisitor.mainEntityType.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MulRefBillPropParserStrategy extends AbstractPropParserStrategy {

    private final LikeHint likeHint = LikeHint.CONTAINS;

    private final NotLikeHint notLikeHint = NotLikeHint.NOT_CONTAINS;

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        if ("CS".equals(op)) {
            return new QFilter(field, "like", value, likeHint);
        } else if ("NC".equals(op)) {
            // Not-contains also keeps rows whose field is null.
            return new QFilter(field, "not like", value, notLikeHint).or(QFilter.isNull(field));
        }
        if (!isContainOp(op)) {
            return null;
        }
        String[] itemValues = getItemValues(value);
        // With zero or one item, the comparison runs directly on the field, and NI also keeps rows
        // that have no value.
        if (itemValues.length < 2) {
            QFilter qFilter = new QFilter(field, qcp, itemValues);
            if ("NI".equalsIgnoreCase(op)) {
                qFilter.or(QFilter.emptyOrNotExists(field));
            }
            return qFilter;
        } else {
            return buildMultiFilter(field, op, qcp, itemValues);
        }
    }

    /**
     * 多值查询
     * 查出全部数据，取字段值全部包含在给定值中的记录id，再按id过滤
     *
     * @param field
     * @param op
     * @param qcp
     * @param itemValues
     * @return
     */
    private QFilter buildMultiFilter(String field, String op, String qcp, Object[] itemValues) {
        Set<Object> valueSet = Sets.newHashSet(itemValues);
        List<Long> ids = new ArrayList<>(50);
        // Reads id and the field for every row of the entity with no filter; rows with empty text
        // are skipped.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("buildMultiFilter", FilterVisitor.mainEntityType.get().getName(), "id," + field, null, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String dbValueStr = row.getString(field);
                if (StringUtils.isEmpty(dbValueStr)) {
                    continue;
                }
                Set<String> dbValueSet = Sets.newHashSet(Splitter.on(",").split(dbValueStr));
                // A row is kept when every stored value is among the given ones. Given A,B, a
                // stored A or A,B matches, but A,C does not. The id list is then compared with
                // qcp, so IN and NI act on this subset rule.
                if (valueSet.containsAll(dbValueSet)) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        QFilter qFilter = new QFilter("id", qcp, ids);
        if ("NI".equalsIgnoreCase(op)) {
            qFilter.or(QFilter.emptyOrNotExists(field));
        }
        return qFilter;
    }


}
