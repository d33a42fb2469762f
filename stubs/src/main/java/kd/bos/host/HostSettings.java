/*
 * Stand-in of the host platform: its settings. Reads nocode.properties from the classpath; a
 * system property of the same name overrides a value.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class HostSettings {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = HostSettings.class.getResourceAsStream("/nocode.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String get(String key, String defaultValue) {
        return System.getProperty(key, PROPERTIES.getProperty(key, defaultValue));
    }
}
