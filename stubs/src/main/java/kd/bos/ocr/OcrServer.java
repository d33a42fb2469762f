/*
 * Stand-in of the host platform: the client of the outside OCR recognition server, which cannot be
 * reached here. It reads the labels of a photographed paper form from the picture it gets: the
 * picture's text entries with the keyword "label" (in a PNG its tEXt, then iTXt, then zTXt chunks,
 * each kind in file order). Every recognition variant (type) reads them alike.
 */
package kd.bos.ocr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OcrServer {

    /** The labels recognised in the picture (plain base64); none for a picture without text. */
    public static List<String> recognize(String imageBase64, String type) {
        List<String> labels = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(imageBase64)))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IllegalArgumentException("not a picture");
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            Element tree = (Element) reader.getImageMetadata(0).getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
            NodeList entries = tree.getElementsByTagName("TextEntry");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                if ("label".equalsIgnoreCase(entry.getAttribute("keyword"))) {
                    labels.add(entry.getAttribute("value"));
                }
            }
            reader.dispose();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return labels;
    }
}
