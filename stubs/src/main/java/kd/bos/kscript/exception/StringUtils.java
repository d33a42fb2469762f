/* Stand-in of the host platform: string checks (those of kd.bos.dataentity.utils.StringUtils). */
package kd.bos.kscript.exception;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
