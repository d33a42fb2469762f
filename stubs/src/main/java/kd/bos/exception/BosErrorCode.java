/* Stand-in of the host platform: the error codes the code raises. */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "%s");

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
}
