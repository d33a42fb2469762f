/*
 * Picks the strategy that turns one comparison on a property into a filter, by the property's
 * class. One instance of each strategy is made when the class loads and is handed out on every
 * call, so all callers share them.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;

/**
 * The strategy for a property: dates, multi-references and pictures have their own, every other
 * property the default one.
 */
public class PropParserStrategyFactory {

    private static final PropParserStrategy DATE_TIME = new DateTimePropParserStrategy();

    private static final PropParserStrategy MUL_REF_BILL = new MulRefBillPropParserStrategy();

    private static final PropParserStrategy PICTURE = new PicturePropParserStrategy();

    private static final PropParserStrategy DEFAULT = new DefaultPropParserStrategy();

    public static PropParserStrategy getByProp(IDataEntityProperty prop) {
        // Checks run in this order and the first match wins; a null prop matches none of them and
        // gets DEFAULT.
        if (prop instanceof DateTimeProp) {
            return DATE_TIME;
        } else if (prop instanceof NoCodeMulRefBillProp) {
            return MUL_REF_BILL;
        } else if (prop instanceof PictureProp) {
            return PICTURE;
        }
        return DEFAULT;
    }
}
