/*
 * Stand-in of the host platform: a text in several languages. Objects hold a LocaleString; the
 * column (VARCHAR) holds the text of the current language (zh_CN by default).
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ValueConvert;

public class MuliLangTextProp extends TextProp {

    @Override
    public Class<?> getPropertyType() {
        return LocaleString.class;
    }

    /** A new LocaleString with the value's texts. */
    @Override
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        LocaleString s = new LocaleString();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                s.put(String.valueOf(e.getKey()), ValueConvert.toStr(e.getValue()));
            }
        } else {
            s.put(LocaleString.DEFAULT_LANG, ValueConvert.toStr(value));
        }
        return s;
    }

    @Override
    public Object toDbValue(Object value) {
        return value == null ? null : ((ILocaleString) value).getLocaleValue();
    }

    /** Without a default: an empty LocaleString. */
    @Override
    public Object getDefaultValue() {
        Object value = super.getDefaultValue();
        return value instanceof LocaleString ? value : new LocaleString();
    }
}
