/*
 * Stand-in of the host platform: a control holding others; its items are the controls whose parent it is (see FormMetadata.createIndex).
 */
package kd.bos.metadata.form;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    @Transient
    public List<ControlAp<?>> getItems() {
        return items;
    }
}
