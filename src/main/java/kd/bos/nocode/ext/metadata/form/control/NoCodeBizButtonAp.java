/*
 * Keeps a business button's settings as string properties. createControl joins them with the id,
 * key, name and index inherited from ControlAp into the map the front end reads.
 */
package kd.bos.nocode.ext.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * A business button of a no-code form. operationType says what it does ("2": opens the form
 * inputForm), triggerProcess the workflow it starts; enableFilter (the filter language) names the
 * records it is shown on, all when blank.
 */
public class NoCodeBizButtonAp extends ControlAp<NoCodeBizButtonAp> {

    private String operationType;

    private String inputForm;

    private String triggerProcess;

    private String enableFilter;

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getInputForm() {
        return inputForm;
    }

    public void setInputForm(String inputForm) {
        this.inputForm = inputForm;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }

    public String getEnableFilter() {
        return enableFilter;
    }

    public void setEnableFilter(String enableFilter) {
        this.enableFilter = enableFilter;
    }

    /** The button as the front end shows it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", getId());
        control.put("key", getKey());
        // A missing name is sent as an empty string rather than null; otherwise the name in the
        // current locale is sent.
        control.put("name", getName() == null ? "" : getName().getLocaleValue());
        control.put("index", getIndex());
        // enableFilter is not among these entries, so code that needs the record filter must read
        // getEnableFilter itself.
        control.put("operationType", operationType);
        control.put("inputForm", inputForm);
        control.put("triggerProcess", triggerProcess);
        // A new HashMap is built on every call, so changing the returned map does not touch the
        // button.
        return control;
    }
}
