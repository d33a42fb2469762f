/*
 * Stand-in of the host platform: the context of a runtime build.
 */
package kd.bos.metadata;

public class MetaBuildContext {

    private String rebuildAppGroup;

    public String getRebuildAppGroup() {
        return rebuildAppGroup;
    }

    public void setRebuildAppGroup(String rebuildAppGroup) {
        this.rebuildAppGroup = rebuildAppGroup;
    }
}
