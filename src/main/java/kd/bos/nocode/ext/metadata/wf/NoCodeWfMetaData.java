/*
 * Holds the nodes of one workflow model in the order they were added.
 */
package kd.bos.nocode.ext.metadata.wf;

import java.util.ArrayList;
import java.util.List;

/**
 * A no-code workflow model: its nodes.
 */
public class NoCodeWfMetaData {

    /**
     * Final and never replaced; callers add to the returned list directly.
     */
    private final List<NoCodeWfNode> nodes = new ArrayList<>();

    public List<NoCodeWfNode> getNodes() {
        return nodes;
    }
}
