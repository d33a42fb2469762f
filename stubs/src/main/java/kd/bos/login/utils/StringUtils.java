/* Stand-in of the host platform: string checks (those of kd.bos.dataentity.utils.StringUtils). */
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
