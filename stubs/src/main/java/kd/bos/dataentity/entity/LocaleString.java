/*
 * Stand-in of the host platform: a text per language code (a map, so it serialises as
 * {"zh_CN":"..."}). The zh_CN text is the default.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * getLocaleValue tries the request's language, then zh_CN, then any non-null text, and toString
 * gives an empty string when none is found.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(DEFAULT_LANG, value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        RequestContext context = RequestContext.get();
        String value = context == null ? null : get(context.getLang());
        if (value == null) {
            value = get(DEFAULT_LANG);
        }
        if (value == null) {
            for (String v : values()) {
                if (v != null) {
                    return v;
                }
            }
        }
        return value;
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
