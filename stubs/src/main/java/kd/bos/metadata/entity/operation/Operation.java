/*
 * Stand-in of the host platform: an operation of an entity.
 */
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation {

    private String id;

    private String key;

    private LocaleString name;

    private String operationType;

    private EntryOpParameter parameter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public EntryOpParameter getParameter() {
        return parameter;
    }

    public void setParameter(EntryOpParameter parameter) {
        this.parameter = parameter;
    }
}
