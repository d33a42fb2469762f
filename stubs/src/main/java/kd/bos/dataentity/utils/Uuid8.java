/* Stand-in of the host platform: short random ids. */
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid8 {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Eight random letters and digits. */
    public static String generateShortUuid() {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
