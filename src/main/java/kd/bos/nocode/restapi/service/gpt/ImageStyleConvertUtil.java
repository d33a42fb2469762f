/*
 * Passes pictures straight to ImageStyleServer and returns its base64 result unchanged. Nothing
 * here checks the input, the style or the answer.
 */
package kd.bos.nocode.restapi.service.gpt;

import kd.bos.ai.ImageStyleServer;

/**
 * The AI picture service: avatars and style transfers of a picture, base64 in and out.
 */
public class ImageStyleConvertUtil {

    /** An avatar of the picture in a style: commerce, cartoon or comic. */
    public static String GenerateAvatar(String imageBase64, String style) {
        return ImageStyleServer.avatar(imageBase64, style);
    }

    /** The picture in the style of a style id. */
    public static String ImageToImage(String imageBase64, String styleId) {
        return ImageStyleServer.styleTransfer(imageBase64, styleId);
    }
}
