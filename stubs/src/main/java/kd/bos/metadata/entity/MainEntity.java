/*
 * Stand-in of the host platform: the root entity of an entity metadata.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.operation.Operation;

public class MainEntity extends Entity<MainEntity, Object> {

    private int pkType;

    private String mainOrg;

    private boolean template;

    private BusinessControl businessControl = new BusinessControl();

    private List<Operation> operations = new ArrayList<>();

    public int getPkType() {
        return pkType;
    }

    public void setPkType(int pkType) {
        this.pkType = pkType;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public BusinessControl getBusinessControl() {
        return businessControl;
    }

    public void setBusinessControl(BusinessControl businessControl) {
        this.businessControl = businessControl;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    /** The runtime type of the entity's records. */
    public MainEntityType createDataEntityType() {
        MainEntityType type = new MainEntityType();
        fillDataEntityType(type);
        return type;
    }
}
