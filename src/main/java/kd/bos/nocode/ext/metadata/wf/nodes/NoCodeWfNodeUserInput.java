/*
 * Extends the basic node with the users of a user-input step, nested as inputUser.person so that
 * the JSON shape maps straight onto the fields.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * A node where users fill in the record; inputUser.person lists their user ids.
 */
public class NoCodeWfNodeUserInput extends NoCodeWfNode {

    /**
     * NoCodeWfMetaHelper compares each node's type with this value to choose this class.
     */
    public static final String TYPE = "UserInput";

    /**
     * Starts non-null, so a node without inputUser still has an empty person list.
     */
    private InputUser inputUser = new InputUser();

    public InputUser getInputUser() {
        return inputUser;
    }

    public void setInputUser(InputUser inputUser) {
        this.inputUser = inputUser;
    }

    public static class InputUser {

        private List<String> person = new ArrayList<>();

        public List<String> getPerson() {
            return person;
        }

        public void setPerson(List<String> person) {
            this.person = person;
        }
    }
}
