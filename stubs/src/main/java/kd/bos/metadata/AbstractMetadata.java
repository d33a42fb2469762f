/*
 * Stand-in of the host platform: a form or entity metadata, a flat list of elements that point to
 * their parent by id.
 */
package kd.bos.metadata;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.exception.ErrorInfo;

public abstract class AbstractMetadata {

    private String id;

    private String key;

    private LocaleString name;

    private String bizappId;

    private String modelType;

    private String devType;

    private String masterId;

    private String parentId;

    private String isvSign;

    private boolean runtime;

    private MetaBuildContext buildContext;

    private final List<ErrorInfo> buildErrors = new ArrayList<>();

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

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getIsvSign() {
        return isvSign;
    }

    public void setIsvSign(String isvSign) {
        this.isvSign = isvSign;
    }

    @Transient
    public boolean isRuntime() {
        return runtime;
    }

    public void setRuntime(boolean runtime) {
        this.runtime = runtime;
    }

    @Transient
    public MetaBuildContext getBuildContext() {
        return buildContext;
    }

    public void setBuildContext(MetaBuildContext buildContext) {
        this.buildContext = buildContext;
    }

    /** The errors of the last runtime build. */
    @Transient
    public List<ErrorInfo> getBuildErrors() {
        return buildErrors;
    }

    protected void addBuildError(String error) {
        ErrorInfo info = new ErrorInfo();
        info.setLevel(2);
        info.setError(error);
        buildErrors.add(info);
    }

    @Transient
    public abstract List<? extends AbstractElement> getItems();

    /** Links each element to the elements whose parent it is. */
    public abstract void createIndex();

    /** Puts the names of other languages, {element id: {"Name": {lang: text}}}, on the elements. */
    public void fillTermRes(Map<String, Map<String, Object>> terms) {
        for (AbstractElement element : getItems()) {
            Map<String, Object> term = terms.get(element.getId());
            if (term != null && term.get("Name") instanceof Map) {
                ((Map<?, ?>) term.get("Name")).forEach((lang, text) -> element.getName().put((String) lang, (String) text));
            }
        }
    }
}
