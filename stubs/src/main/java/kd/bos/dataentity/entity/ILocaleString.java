/* Stand-in of the host platform: a text in several languages. */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /** The text in the current language, else zh_CN, else any. */
    String getLocaleValue();

    String getItem(String lang);

    void setItem(String lang, String value);
}
