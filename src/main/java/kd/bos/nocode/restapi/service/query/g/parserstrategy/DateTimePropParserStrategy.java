/*
 * Builds QFilters for date fields from an operator code and a text value. An empty value with an
 * ordering operator is compared against null. A full timestamp is compared exactly. Any shorter
 * date value is widened to a range, from the start of its first day to the end that
 * DateTimeUtils.getMaxLocalDateTime reports, and the operator then picks which bound to use.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.DateUtil;

public class DateTimePropParserStrategy extends AbstractPropParserStrategy {

    private static final Log logger = LogFactory.getLog(DateTimePropParserStrategy.class);

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        logger.info("日期匹配策略");
        //空值时以null作为比较值
        if ("".equals(value)) {
            logger.info("日期value为空，进入判断");
            if ("LQ".equalsIgnoreCase(op)) {
                return new QFilter(field, "<=", null);
            } else if ("BQ".equalsIgnoreCase(op)) {
                return new QFilter(field, ">=", null);
            } else if ("LT".equalsIgnoreCase(op)) {
                return new QFilter(field, "<", null);
            } else if ("BT".equalsIgnoreCase(op)) {
                return new QFilter(field, ">", null);
            }
        }

        Date date = (Date) FilterValueConvertHelper.getConvertResult(property, value);

        //如果是精确时间，则进行精确的查询
        if (DateTimeUtils.isLongDate(value)) {
            // qcp is the comparison symbol passed in by the caller and is used unchanged for exact
            // timestamps.
            QFilter filter = new QFilter(field, qcp, date);
            //不等于时包含日期为空的数据
            if ("NQ".equalsIgnoreCase(op)) filter.or(QFilter.isNull(field));
            return filter;
        }

        // 否则按操作符转换成区间
        LocalDate localDate = DateUtil.toLocalDate(date);

        LocalDateTime endDateTime = DateTimeUtils.getMaxLocalDateTime(date, value);
        //当天开始时间
        LocalDateTime startDateTime = localDate.atStartOfDay();

        Date startDate = DateUtil.toDate(startDateTime);
        Date endDate = DateUtil.toDate(endDateTime);

        if ("EQ".equalsIgnoreCase(op)) {
            // EQ matches the whole day, month or year the value names, as NQ excludes it.
            return new QFilter(field, ">=", startDate).and(new QFilter(field, "<=", endDate));
        } else if ("NQ".equalsIgnoreCase(op)) {
            return new QFilter(field, "<", startDate)
                    .or(new QFilter(field, ">", endDate))
                    .or(QFilter.isNull(field));
        } else if ("LQ".equalsIgnoreCase(op)) {
            // Inclusive bounds take the far edge of the period: LQ uses the end and BQ the start,
            // so a value naming one day includes that whole day.
            return new QFilter(field, "<=", endDate);
        } else if ("BQ".equalsIgnoreCase(op)) {
            return new QFilter(field, ">=", startDate);
        } else if ("LT".equalsIgnoreCase(op)) { //小于
            // Strict bounds leave out the whole period: LT means before its start and BT means
            // after its end.
            return new QFilter(field, "<", startDate);
        } else if ("BT".equalsIgnoreCase(op)) { //大于
            return new QFilter(field, ">", endDate);
        } else
            return null;
    }


}
