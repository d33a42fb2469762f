/*
 * Stand-in of the host platform: the base data a reference table is for.
 */
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private String baseDBRouteKey;

    private String baseEntityKey;

    private String baseTableName;

    private String basePKFieldName;

    private int basePKFieldType;

    public String getBaseDBRouteKey() {
        return baseDBRouteKey;
    }

    public void setBaseDBRouteKey(String baseDBRouteKey) {
        this.baseDBRouteKey = baseDBRouteKey;
    }

    public String getBaseEntityKey() {
        return baseEntityKey;
    }

    public void setBaseEntityKey(String baseEntityKey) {
        this.baseEntityKey = baseEntityKey;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public void setBaseTableName(String baseTableName) {
        this.baseTableName = baseTableName;
    }

    public String getBasePKFieldName() {
        return basePKFieldName;
    }

    public void setBasePKFieldName(String basePKFieldName) {
        this.basePKFieldName = basePKFieldName;
    }

    public int getBasePKFieldType() {
        return basePKFieldType;
    }

    public void setBasePKFieldType(int basePKFieldType) {
        this.basePKFieldType = basePKFieldType;
    }
}
