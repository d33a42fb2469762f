/*
 * Holds the workflow lock state of a record as its stored code ("0" or "1"), together with the
 * field key and display name used for that state.
 */
package kd.bos.nocode.constant;

/**
 * Constants of the no-code workflow.
 */
public class WfConsts {

    /**
     * Whether a record is locked by its workflow; a field of this key is added to every no-code
     * form (see FixupEntryEntityMeta).
     */
    public enum WfLockStatusEnum {
        /**
         * The code is the value stored in the lock status field; the name is only for display.
         */
        UNLOCK("0", "未锁定"),
        LOCKED("1", "已锁定");

        public static final String LOCK_STATUS_KEY = "nocodewflockstatus";

        public static final String LOCK_STATUS_NAME = "流程锁定状态";

        private final String code;

        private final String name;

        WfLockStatusEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
