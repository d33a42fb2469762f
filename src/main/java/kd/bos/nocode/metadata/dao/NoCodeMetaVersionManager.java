/*
 * Derives the next runtime version of a form from the version of its published runtime metadata.
 */
package kd.bos.nocode.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The runtime versions of no-code forms: 1 for the first publish, then one more each time.
 */
public class NoCodeMetaVersionManager {

    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    /** The version of the form's next publish; null when the published version is not a number. */
    public String buildRuntimeVersion(String formId) {
        DynamicObject published = QueryServiceHelper.queryOne("RuntimeFormMeta", "version",
                new QFilter[]{new QFilter("id", "=", formId)});
        // A form that was never published gets version "1".
        if (published == null) {
            return "1";
        }
        String version = published.getString("version");
        // "7" gives "8"; "1.2" or "" fails the digit check and gives null.
        return version.matches("\\d+") ? String.valueOf(Long.parseLong(version) + 1) : null;
    }
}
