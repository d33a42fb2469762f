/*
 * Stand-in of the host platform: the keys an object had when it was read.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {

    public List<Object> Snapshots = new ArrayList<>();
}
