/*
 * Stand-in of the host platform: the base data a reference table is for.
 */
package kd.bos.basedataref;

/**
 * Describes the base data that a reference table serves; of its values, only the table name can be
 * read back.
 */
public class BaseDataRefenceKey {

    private String baseDBRouteKey;

    private String baseEntityKey;

    private String baseTableName;

    private String basePKFieldName;

    private int basePKFieldType;

    public void setBaseDBRouteKey(String baseDBRouteKey) {
        this.baseDBRouteKey = baseDBRouteKey;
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

    public void setBasePKFieldName(String basePKFieldName) {
        this.basePKFieldName = basePKFieldName;
    }

    public void setBasePKFieldType(int basePKFieldType) {
        this.basePKFieldType = basePKFieldType;
    }
}
