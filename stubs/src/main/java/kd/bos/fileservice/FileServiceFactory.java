/*
 * Stand-in of the host platform: the picture and attachment file services, in the folders
 * "image" and "attachment" under the setting file.root (default: nocode-files under
 * java.io.tmpdir).
 */
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.host.HostSettings;

public class FileServiceFactory {

    private static final Path ROOT = HostSettings.get("file.root", "").isBlank()
            ? Paths.get(System.getProperty("java.io.tmpdir"), "nocode-files") : Paths.get(HostSettings.get("file.root", ""));

    private static final FileService IMAGE = new FileService(ROOT.resolve("image"));

    private static final FileService ATTACHMENT = new FileService(ROOT.resolve("attachment"));

    public static FileService getImageFileService() {
        return IMAGE;
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
