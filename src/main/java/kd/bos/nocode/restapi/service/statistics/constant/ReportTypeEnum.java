/*
 * The one statistic kind, group, and the key its results are stored under.
 */
package kd.bos.nocode.restapi.service.statistics.constant;

/**
 * The kinds of statistic results, by their key in a result.
 */
public enum ReportTypeEnum {
    GROUP("group");

    private final String code;

    ReportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
