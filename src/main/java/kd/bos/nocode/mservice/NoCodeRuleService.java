/*
 * The contract for business rules of no-code forms: building a rule, reading a form's list
 * columns, and copying rules from one form to another.
 */
package kd.bos.nocode.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.constant.TemplateTypeEnum;

/**
 * The business rules of no-code forms (bos_nocode_rule).
 */
public interface NoCodeRuleService {

    /** A field rule (type 1) or form rule (type 2) built from its input, not saved. */
    DynamicObject genRule(Map<String, Object> data, int type);

    /** The list columns of a form, as a one-row page. */
    Map<String, Object> listConfig(String formId);

    void copyRules(String sourceFormId, String targetFormId);

    /**
     * The same copy, with a template type passed on to the implementation.
     */
    void copyRules(String sourceFormId, String targetFormId, TemplateTypeEnum templateType);
}
