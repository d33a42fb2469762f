/*
 * Filters picture fields by image name. A non-blank value with NC, CS, EQ or NQ starts a scan of
 * every row of the entity in FilterVisitor.mainEntityType, parsing each stored JSON list of
 * images. Rows with a name that contains the value go to one id list, and rows with an exactly
 * matching name go to another. The operator then turns one of these lists into an id in or not in
 * filter.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 图片动态对象的过滤
 *
 */
public class PicturePropParserStrategy extends AbstractPropParserStrategy {
    private static final Log logger = LogFactory.getLog(PicturePropParserStrategy.class);

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        // Blank values and any other operator produce no filter.
        if (StringUtils.isBlank(value) || !Arrays.asList("NC", "CS", "EQ", "NQ").contains(op)) {
            return null;
        } else {
            List<Long> ids = new ArrayList<>(50);
            List<Long> eqIds = new ArrayList<>(50);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("PicturePropParserStrategy.preParse", FilterVisitor.mainEntityType.get().getName(), "id," + field, null, "")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String dbValueStr = row.getString(field);
                    if (StringUtils.isBlank(dbValueStr)) continue;
                    List<Map<String, Object>> images = SerializationUtils.fromJsonStringToList(dbValueStr, Map.class);
                    // Contains and exact match are tested separately. For the value cat, an image
                    // named cat.png puts the row only in ids, while one named cat puts it in both
                    // lists.
                    boolean exist = images.stream().map(image -> (String)image.get("name")).anyMatch(name -> name.contains(value));
                    boolean eq = images.stream().map(image -> (String)image.get("name")).anyMatch(name -> name.equals(value));
                    if (exist) {
                        ids.add(row.getLong("id"));
                    }
                    if (eq) {
                        eqIds.add(row.getLong("id"));
                    }
                }
            }
            if ("NC".equalsIgnoreCase(op)) {
                // NC leaves out rows with a containing name and adds a clause for rows whose field
                // is null; NQ has no such null clause.
                return new QFilter("id", "not in", ids).or(QFilter.isNull(field));
            } else if ("CS".equalsIgnoreCase(op)) {
                return new QFilter("id", "in", ids);
            } else if ("EQ".equalsIgnoreCase(op)) {
                return new QFilter("id", "in", eqIds);
            } else if ("NQ".equalsIgnoreCase(op)) {
                return new QFilter("id", "not in", eqIds);
            }
            return null;
        }
    }
}
