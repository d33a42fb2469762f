/*
 * Stand-in of the host platform: builds entity types from their JSON form:
 * {"_Type_":"BillEntityType","Name":"...","Alias":"<table>","DBRouteKey":"...","BillNo":"billno",
 *  "DisplayName":{"zh_CN":"..."},"Properties":[{"_Type_":"LongProp","Name":"id","Alias":"fid",
 *  "PrimaryKey":true}, {"_Type_":"BasedataProp","Name":"creator","Alias":"fcreatorid",
 *  "BaseEntityId":"bos_user"}, {"_Type_":"BooleanProp",...,"DefValue":false}, ...]}.
 * A top-level BillEntityType gives a BillEntityType, any other top-level type a MainEntityType;
 * the ItemType of a DynamicLocaleProperty gives a DynamicObjectType. A property without Alias
 * uses its Name as column; a ComboProp's ComboItems are its items {Value, Name}. An EntryProp's ItemType is the type of its entry rows. Another
 * property type is the class of that name in kd.bos.entity.property or kd.bos.nocode.ext.property.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;

public class EntityItemTypes {

    public static DynamicObjectType fromJsonString(String json) {
        return readType(JSON.parseObject(json), true);
    }

    private static DynamicObjectType readType(JSONObject json, boolean main) {
        DynamicObjectType type;
        if (!main) {
            type = new DynamicObjectType();
        } else if ("BillEntityType".equals(json.getString("_Type_"))) {
            type = new BillEntityType();
        } else {
            type = new MainEntityType();
        }
        type.setName(json.getString("Name"));
        type.setAlias(json.getString("Alias"));
        type.setDBRouteKey(json.getString("DBRouteKey"));
        type.setDisplayName(readLocale(json.get("DisplayName")));
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(json.getString("BillNo"));
        }
        JSONArray properties = json.getJSONArray("Properties");
        if (properties != null) {
            for (int i = 0; i < properties.size(); i++) {
                type.addProperty(readProperty(properties.getJSONObject(i)));
            }
        }
        return type;
    }

    private static DynamicProperty readProperty(JSONObject json) {
        String kind = json.getString("_Type_");
        DynamicProperty p = newProperty(kind);
        p.setName(json.getString("Name"));
        String alias = json.getString("Alias");
        p.setAlias(alias == null || alias.isBlank() ? p.getName() : alias);
        p.setDisplayName(readLocale(json.get("DisplayName")));
        p.setPrimaryKey(json.getBooleanValue("PrimaryKey"));
        p.setDefaultValue(json.get("DefValue"));
        if (p instanceof ComboProp && json.getJSONArray("ComboItems") != null) {
            for (int i = 0; i < json.getJSONArray("ComboItems").size(); i++) {
                JSONObject item = json.getJSONArray("ComboItems").getJSONObject(i);
                ((ComboProp) p).getComboItems().add(new ValueMapItem(item.getString("Value"), readLocale(item.get("Name"))));
            }
        } else if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(json.getString("BaseEntityId"));
        } else if (p instanceof EntryProp) {
            ((EntryProp) p).setItemType(readType(json.getJSONObject("ItemType"), false));
        } else if (p instanceof DynamicLocaleProperty && json.getJSONObject("ItemType") != null) {
            ((DynamicLocaleProperty) p).setDynamicCollectionItemPropertyType(
                    readType(json.getJSONObject("ItemType"), false));
        }
        return p;
    }

    private static DynamicProperty newProperty(String kind) {
        switch (String.valueOf(kind)) {
            case "VarcharProp":
                return new VarcharProp();
            case "TextProp":
                return new TextProp();
            case "ComboProp":
                return new ComboProp();
            case "LongProp":
                return new LongProp();
            case "IntegerProp":
                return new IntegerProp();
            case "BooleanProp":
                return new BooleanProp();
            case "DecimalProp":
                return new DecimalProp();
            case "DateTimeProp":
                return new DateTimeProp();
            case "DateProp":
                return new DateProp();
            case "CreateDateProp":
                return new CreateDateProp();
            case "MuliLangTextProp":
                return new MuliLangTextProp();
            case "BasedataProp":
                return new BasedataProp();
            case "DynamicLocaleProperty":
                return new DynamicLocaleProperty();
            case "EntryProp":
                return new EntryProp();
            default:
                for (String pkg : new String[]{"kd.bos.entity.property.", "kd.bos.nocode.ext.property."}) {
                    try {
                        return (DynamicProperty) Class.forName(pkg + kind).getConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        // not a property of this package
                    }
                }
                throw new KDBizException("unknown property type " + kind);
        }
    }

    private static LocaleString readLocale(Object value) {
        if (value instanceof JSONObject) {
            LocaleString s = new LocaleString();
            for (String lang : ((JSONObject) value).keySet()) {
                s.put(lang, ((JSONObject) value).getString(lang));
            }
            return s;
        }
        return value == null ? null : new LocaleString(value.toString());
    }
}
