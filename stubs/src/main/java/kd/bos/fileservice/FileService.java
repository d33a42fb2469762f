/*
 * Stand-in of the host platform: a file service storing files in a local folder. A file's URL is
 * its path; exists and getInputStream read it back by that URL. Nothing is deleted.
 */
package kd.bos.fileservice;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import kd.bos.exception.KDException;
import kd.bos.host.HostSettings;

public class FileService {

    private final Path folder;

    FileService(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    /** Stores the item at its path and answers the URL; see FileItem.setCreateNewFileWhenExists. */
    public String upload(FileItem item) {
        String path = item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
        int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
        try (InputStream in = item.getInputStream()) {
            byte[] data = in.readAllBytes();
            for (int n = 0; ; n++) {
                String url = n == 0 ? path : path.substring(0, dot) + "_" + n + path.substring(dot);
                Path file = file(url);
                Files.createDirectories(file.getParent());
                try (OutputStream out = item.isCreateNewFileWhenExists()
                        ? Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                        : Files.newOutputStream(file)) {
                    out.write(data);
                    return url;
                } catch (FileAlreadyExistsException e) {
                    // taken: try the next name
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<String> upload(FileItem[] items) {
        List<String> urls = new ArrayList<>();
        for (FileItem item : items) {
            urls.add(upload(item));
        }
        return urls;
    }

    /** Stores a copy of the picture scaled down until it is at most maxKB; other files as they are. */
    public String compressPicUpload(FileItem item, long maxKB) {
        try (InputStream in = item.getInputStream()) {
            byte[] data = in.readAllBytes();
            String format = item.getPath().substring(item.getPath().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            while (image != null && data.length > maxKB * 1024 && image.getWidth() > 1 && image.getHeight() > 1) {
                BufferedImage smaller = new BufferedImage(image.getWidth() * 4 / 5, image.getHeight() * 4 / 5,
                        "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = smaller.createGraphics();
                g.drawImage(image, 0, 0, smaller.getWidth(), smaller.getHeight(), null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(smaller, format, out);
                image = smaller;
                data = out.toByteArray();
            }
            FileItem copy = new FileItem(item.getFileName(), item.getPath(), new ByteArrayInputStream(data));
            copy.setCreateNewFileWhenExists(item.isCreateNewFileWhenExists());
            return upload(copy);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The setting file.maxUploadSize, in bytes. */
    public long maxUploadSize() {
        return Long.parseLong(HostSettings.get("file.maxUploadSize", "104857600"));
    }

    public boolean exists(String url) {
        try {
            return Files.isRegularFile(file(url));
        } catch (KDException e) {
            return false;
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String url) {
        Path file = folder.resolve(url.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(folder)) {
            throw new KDException("path out of the file folder: " + url);
        }
        return file;
    }
}
