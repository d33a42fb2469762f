/*
 * Lists the compare types a filter offers for each kind of field, and finds the kind of a runtime
 * property. getFieldType turns a property into a kind key. getCompareTypes turns that key into
 * DTOs for the key's list. getCompareTypesForQueryResult does this for every kind, in the order
 * the table is filled.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;

import static kd.bos.nocode.ext.constant.CompareTypeEnum.CONTAINS;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.DATE_RANGE;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.ENUM_EQ;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.ENUM_NE;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.EQ;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.GE;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.GT;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.LE;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.LT;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.NOT_CONTAINS;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.NOT_EQ;
import static kd.bos.nocode.ext.constant.CompareTypeEnum.STARTS_WITH;

/**
 * The compare types of each kind of field, the kind named by its field class in lower case
 * ("nocodetextfield").
 */
public class CompareGroupMapper {

    /**
     * Filled once at class load and only read after that; insertion order decides the order of
     * kinds in the full listing.
     */
    private static final Map<String, List<CompareTypeEnum>> GROUPS = new LinkedHashMap<>();

    static {
        // A text field gets seven types: equal, not equal, contains, does not contain, starts
        // with, and in and not in a set.
        GROUPS.put("nocodetextfield", List.of(EQ, NOT_EQ, CONTAINS, NOT_CONTAINS, STARTS_WITH, ENUM_EQ, ENUM_NE));
        GROUPS.put("nocodetextareafield", List.of(CONTAINS, NOT_CONTAINS));
        GROUPS.put("nocodedecimalfield", List.of(EQ, NOT_EQ, GT, LT, GE, LE, ENUM_EQ, ENUM_NE));
        // Only dates take DATE_RANGE, whose value [start, end] becomes two bounds.
        GROUPS.put("nocodedatefield", List.of(EQ, NOT_EQ, GT, LT, GE, LE, DATE_RANGE));
        GROUPS.put("combofield", List.of(ENUM_EQ, ENUM_NE));
        // Record references take set and containment tests but not plain equality.
        GROUPS.put("nocodemulrefbillfield", List.of(ENUM_EQ, ENUM_NE, CONTAINS, NOT_CONTAINS));
        // This key serves every base data property that getFieldType reaches last, not only
        // creators.
        GROUPS.put("nocodecreatorfield", List.of(ENUM_EQ, ENUM_NE));
        GROUPS.put("orgfield", List.of(ENUM_EQ, ENUM_NE));
        GROUPS.put("nocodeimageuploadfield", List.of(CONTAINS, NOT_CONTAINS));
        GROUPS.put("nocodeattachmentuploadfield", List.of(CONTAINS, NOT_CONTAINS));
    }

    /** Each kind of field with its compare types, in a new map. */
    public static Map<String, Object> getCompareTypesForQueryResult() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Each kind gets its own fresh list of DTOs, so the result shares nothing with the table.
        GROUPS.keySet().forEach(type -> result.put(type, getCompareTypes(type)));
        return result;
    }

    /** The compare types of the kind of field, in a new list. */
    public static List<CompareTypeDto> getCompareTypes(String fieldType) {
        // A kind that is not in the table, null included, has no list, and the stream call fails
        // with a NullPointerException; a null from getFieldType must be handled before this is
        // called.
        return GROUPS.get(fieldType).stream().map(t -> new CompareTypeDto(t.getId())).collect(Collectors.toList());
    }

    /** The kind of field of a property; null for one no filter takes. */
    public static String getFieldType(IDataEntityProperty property) {
        // The tests run top down and the first match wins, so the order matters wherever one
        // property class extends another. A rich text or graphic display property is turned away
        // before the TextProp test, even if it is also a text property. An OrgProp is named before
        // the more general BasedataProp test.
        if (property instanceof NoCodeMulRefBillProp) {
            return "nocodemulrefbillfield";
        } else if (property instanceof PictureProp) {
            return "nocodeimageuploadfield";
        } else if (property instanceof AttachmentProp) {
            return "nocodeattachmentuploadfield";
        } else if (property instanceof NoCodeRichTextProp || property instanceof NoCodeGraphicDisplayProp) {
            // These properties take no filter at all, so null is returned, just as for unknown
            // classes.
            return null;
        } else if (property instanceof TextProp) {
            return "nocodetextfield";
        } else if (property instanceof DecimalProp) {
            return "nocodedecimalfield";
        } else if (property instanceof DateTimeProp) {
            return "nocodedatefield";
        } else if (property instanceof ComboProp) {
            return "combofield";
        } else if (property instanceof OrgProp) {
            return "orgfield";
        } else if (property instanceof BasedataProp) {
            // For example, the creator field's BasedataProp lands here and is offered only in and
            // not in.
            return "nocodecreatorfield";
        }
        return null;
    }
}
