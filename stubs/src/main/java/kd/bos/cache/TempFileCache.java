/*
 * Stand-in of the host platform: temporary files, kept in a folder under java.io.tmpdir. A saved
 * file answers a URL "tempfile/download.do?id=<id>", which getInputStream reads back.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempFileCache {

    private static final Pattern ID = Pattern.compile("[?&]id=([0-9a-f]{32})");

    private final Path folder;

    TempFileCache(Path folder) {
        this.folder = folder;
    }

    /** Stores the stream; the file name and timeout are not kept. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.createDirectories(folder);
            Files.copy(in, folder.resolve(id), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + id;
    }

    /** The stream of a file saved here, or null for an unknown URL. */
    public InputStream getInputStream(String url) {
        Matcher m = ID.matcher(url == null ? "" : url);
        if (!m.find() || !Files.exists(folder.resolve(m.group(1)))) {
            return null;
        }
        try {
            return Files.newInputStream(folder.resolve(m.group(1)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
