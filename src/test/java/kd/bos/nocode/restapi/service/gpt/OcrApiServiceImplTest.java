/*
 * Uploads a PNG built in memory whose iTXt "label" entries hold the texts of a paper form, asks
 * ocr_meta to make a form from it, and checks the fields and the XML metadata of that form. A
 * second test checks the answers to a POST and to a GET with no picture.
 */
package kd.bos.nocode.restapi.service.gpt;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.restapi.servlet.TestServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OcrApiServiceImplTest {

    /** A photographed paper form: a PNG whose iTXt chunks "label" hold its labels. */
    private static byte[] paperForm(String... labels) throws Exception {
        // The pixels do not matter, so a 4x3 image is enough. Only the text entries carry content.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        // Starts from the writer's default metadata for this image type, so that only the text
        // chunks are added to it.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        IIOMetadataNode texts = new IIOMetadataNode("iTXt");
        for (String label : labels) {
            IIOMetadataNode entry = new IIOMetadataNode("iTXtEntry");
            entry.setAttribute("keyword", "label");
            // Each entry is stored uncompressed, with an empty language tag and an empty
            // translated keyword.
            entry.setAttribute("compressionFlag", "FALSE");
            entry.setAttribute("compressionMethod", "0");
            entry.setAttribute("languageTag", "");
            entry.setAttribute("translatedKeyword", "");
            entry.setAttribute("text", label);
            texts.appendChild(entry);
        }
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(texts);
        // Merges the entries in the standard PNG metadata format, so the writer emits one iTXt
        // chunk per label.
        metadata.mergeTree("javax_imageio_png_1.0", root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed before the bytes are taken, so everything written reaches the
        // buffer.
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(new IIOImage(image, null, metadata));
        }
        return out.toByteArray();
    }

    @Test
    void aFormIsMadeFromTheLabelsOfAPicture() throws Exception {
        // The imageSource "ocr_form" is sent in the form-data "data" part with the upload.
        String url = TestServer.multipart("/v2/demoapp/image/upload", "form.png", paperForm("客户名称", "联系电话"),
                "appNumber", "demoapp", "data", "{\"imageSource\":\"ocr_form\"}").getJSONObject("data").getString("url");
        // The uploaded file's URL is passed as file_path, and the result sits under "data" and
        // then "extra".
        JSONObject made = TestServer.json("GET", "/v2/demoapp/ocr_meta?file_path=" + url, null).getJSONObject("data").getJSONObject("extra");
        assertTrue(made.getBooleanValue("success"), made.toJSONString());
        String formId = made.getString("formId");
        // The second label becomes the display name of the field "nocodetextfield2".
        assertEquals("联系电话", EntityMetadataCache.getDataEntityType(formId).getProperty("nocodetextfield2").getDisplayName().toString());
        // Two labels give no third text field.
        assertNull(EntityMetadataCache.getDataEntityType(formId).getProperty("nocodetextfield3"));

        String xml = TestServer.json("GET", "/v2/demoapp/ocr_meta/viewmeta?formId=" + formId, null)
                .getJSONObject("data").getJSONObject("extra").getString("xml_meta");
        // The view metadata is XML whose root is FormMetadata, and it holds the first label as a
        // zh_CN name.
        assertTrue(xml.startsWith("<FormMetadata>") && xml.contains("<Name><zh_CN>客户名称</zh_CN></Name>"), xml);
    }

    @Test
    void aPostOrAMissingPictureIsRefused() throws Exception {
        JSONObject post = TestServer.json("POST", "/v2/demoapp/ocr_meta", "{\"data\":{}}");
        assertFalse(post.getBooleanValue("status"));
        // A POST is refused, and the message names the method and the path.
        assertEquals("不支持的请求：POST /v2/demoapp/ocr_meta", post.getString("message"));
        // With no file_path, the message is "null处没有图片".
        assertEquals("null处没有图片", TestServer.json("GET", "/v2/demoapp/ocr_meta", null).getString("message"));
    }
}
