/* Stand-in of the host platform: what a file's content says it is. */
package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileTypeUtil {

    private static final String ERROR_FILE = "errorfile.errorfile";

    private static final byte[][] EXECUTABLES = {
            {'M', 'Z'}, {0x7f, 'E', 'L', 'F'}, {(byte) 0xcf, (byte) 0xfa, (byte) 0xed, (byte) 0xfe}};

    /**
     * The name to check the file as: errorfile.errorfile when its first bytes are those of an
     * executable (Windows, Linux, macOS), else the name given. The stream is read from and reset.
     */
    public static String getFileRealName(String fileName, BufferedInputStream in) throws IOException {
        in.mark(8);
        byte[] head = in.readNBytes(8);
        in.reset();
        for (byte[] magic : EXECUTABLES) {
            if (head.length >= magic.length && Arrays.equals(Arrays.copyOf(head, magic.length), magic)) {
                return ERROR_FILE;
            }
        }
        return fileName;
    }

    public static ByteArrayOutputStream cloneInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out;
    }
}
