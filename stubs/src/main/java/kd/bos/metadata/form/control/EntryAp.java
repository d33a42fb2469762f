/*
 * Stand-in of the host platform: the grid of an entry; its entry is the entity item of the same key in the bound entity metadata.
 */
package kd.bos.metadata.form.control;

import java.beans.Transient;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;

public class EntryAp<T> extends ControlAp<T> {

    private EntityItem<?> entry;

    @Transient
    public EntityItem<?> getEntry() {
        return entry;
    }

    public void bindEntry(EntityItem<?> entry) {
        this.entry = entry;
    }
}
