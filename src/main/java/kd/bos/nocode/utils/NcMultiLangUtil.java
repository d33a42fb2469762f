/*
 * Builds a LocaleString with one entry per platform language; with only "zh_CN" listed, that is a
 * single entry.
 */
package kd.bos.nocode.utils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Texts in the languages of the platform.
 */
public class NcMultiLangUtil {

    public static final String[] LANGUAGES = {"zh_CN"};

    /** The text of the resource in each language. */
    public static LocaleString restoreLangValue(String text, String resKey, String resProject) {
        LocaleString value = new LocaleString();
        for (String lang : LANGUAGES) {
            // Every language gets the same loadKDString result, as no language is passed to it.
            value.put(lang, ResManager.loadKDString(text, resKey, resProject));
        }
        return value;
    }
}
