/* Stand-in of the host platform: scales (and turns) pictures; the copies are PNG. */
package kd.bos.util;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageUtils {

    public static void scale(InputStream in, OutputStream out, double scale) throws IOException {
        rotateAndscale(in, out, 0, scale);
    }

    public static void scale(InputStream in, OutputStream out, int width, int height) throws IOException {
        BufferedImage src = read(in);
        write(src, new AffineTransform(width / (double) src.getWidth(), 0, 0, height / (double) src.getHeight(), 0, 0),
                width, height, out);
    }

    /** Scales, then turns clockwise by degrees about the centre (the picture keeps its scaled size). */
    public static void rotateAndscale(InputStream in, OutputStream out, double degrees, double scale) throws IOException {
        BufferedImage src = read(in);
        int width = Math.max(1, (int) (src.getWidth() * scale));
        int height = Math.max(1, (int) (src.getHeight() * scale));
        AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(degrees), width / 2.0, height / 2.0);
        at.scale(scale, scale);
        write(src, at, width, height, out);
    }

    private static BufferedImage read(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) {
            throw new IOException("not a picture");
        }
        return src;
    }

    private static void write(BufferedImage src, AffineTransform at, int width, int height, OutputStream out)
            throws IOException {
        BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, at, null);
        g.dispose();
        ImageIO.write(dst, "png", out);
    }
}
