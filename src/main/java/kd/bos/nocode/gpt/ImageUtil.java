/*
 * Reads a stored picture from the image file service and encodes it as a base64 data URI for the
 * AI services.
 */
package kd.bos.nocode.gpt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * Pictures for the AI services.
 */
public class ImageUtil {

    /**
     * The stored picture of the URL as a data URI, "data:image/{ext};base64,{base64}".
     */
    public static String getImageBase64(String url) {
        FileService service = FileServiceFactory.getImageFileService();
        // A null URL, or one the service does not hold, fails with a RestApiException whose
        // localised message carries the URL.
        if (url == null || !service.exists(url)) {
            throw new RestApiException(String.format(ResManager.loadKDString("%s处没有图片", "ImageUtil_1", "bos-nocode-service"), url));
        }
        // The text after the last dot, lower-cased, becomes the subtype: "a/b/pic.PNG" gives
        // "png". A URL with no dot uses the whole URL, because lastIndexOf returns -1 and +1 makes
        // 0.
        String ext = url.substring(url.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        try (InputStream in = service.getInputStream(url)) {
            return "data:image/" + ext + ";base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            // IO failures are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
