/*
 * Turns the map form of a workflow model into NoCodeWfMetaData. For each node it picks the class
 * the node's type calls for, and fastjson fills that class's fields from the node map.
 */
package kd.bos.nocode.ext.metadata.wf;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;

/**
 * Reads a no-code workflow model from its JSON map: {"nodes":[{"id":..,"type":..},...]}; nodes of
 * type UserInput carry inputUser.person.
 */
public class NoCodeWfMetaHelper {

    @SuppressWarnings("unchecked")
    public static NoCodeWfMetaData deserializeFromMap(Map<String, Object> model, Object option) {
        NoCodeWfMetaData metaData = new NoCodeWfMetaData();
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) model.get("nodes");
        // A model without a nodes list yields metadata with no nodes.
        if (nodes != null) {
            for (Map<String, Object> node : nodes) {
                // Only the type "UserInput" gets the subclass, so only its inputUser is read; any
                // other or missing type becomes a plain NoCodeWfNode that keeps just id and type.
                Class<? extends NoCodeWfNode> nodeClass = NoCodeWfNodeUserInput.TYPE.equals(node.get("type"))
                        ? NoCodeWfNodeUserInput.class : NoCodeWfNode.class;
                metaData.getNodes().add(new JSONObject(node).toJavaObject(nodeClass));
            }
        }
        return metaData;
    }
}
