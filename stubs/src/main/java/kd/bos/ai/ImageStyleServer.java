/*
 * Stand-in of the outside AI picture service (avatars and style transfer), which cannot be reached
 * here: it answers a recoloured copy of the picture it gets. Both calls take and answer plain
 * base64 (a PNG is answered).
 */
package kd.bos.ai;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.function.IntUnaryOperator;

import javax.imageio.ImageIO;

public class ImageStyleServer {

    /** An avatar of the picture in a style: mirrored, and grey (commerce), posterised (cartoon) or inverted (comic). */
    public static String avatar(String imageBase64, String style) {
        IntUnaryOperator colour;
        switch (style) {
            case "commerce":
                colour = rgb -> grey(rgb) * 0x010101;
                break;
            case "cartoon":
                colour = rgb -> rgb & 0xc0c0c0;
                break;
            case "comic":
                colour = rgb -> ~rgb & 0xffffff;
                break;
            default:
                throw new IllegalArgumentException("unknown avatar style " + style);
        }
        return transform(imageBase64, colour, true);
    }

    /** The picture in one of the style ids: its brightness in a colour that the id picks. */
    public static String styleTransfer(String imageBase64, String styleId) {
        int tint = Color.HSBtoRGB(Integer.parseInt(styleId) % 12 / 12f, 0.6f, 1f);
        return transform(imageBase64, rgb -> {
            int l = grey(rgb);
            return ((tint >> 16 & 255) * l / 255) << 16 | ((tint >> 8 & 255) * l / 255) << 8 | (tint & 255) * l / 255;
        }, false);
    }

    private static int grey(int rgb) {
        return ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
    }

    /** Each pixel's colour through the operator (alpha kept), mirrored left to right when asked. */
    private static String transform(String imageBase64, IntUnaryOperator colour, boolean mirror) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(imageBase64)));
            if (src == null) {
                throw new IllegalArgumentException("not a picture");
            }
            int w = src.getWidth();
            BufferedImage dst = new BufferedImage(w, src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < src.getHeight(); y++) {
                for (int x = 0; x < w; x++) {
                    int argb = src.getRGB(x, y);
                    dst.setRGB(mirror ? w - 1 - x : x, y, argb & 0xff000000 | colour.applyAsInt(argb & 0xffffff) & 0xffffff);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
