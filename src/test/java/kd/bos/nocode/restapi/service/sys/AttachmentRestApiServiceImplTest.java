/*
 * Uploads files through the attachment endpoint and downloads them back, checking that the bytes
 * survive unchanged and that designer uploads are recorded in bd_attachment. Temporary uploads
 * answer an absolute tempfile URL. The size limit is read from the maxuploadsize system property,
 * with a fallback to the file service. Files are refused both by a forbidden extension and by
 * content that does not fit the name they were given.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AttachmentRestApiServiceImplTest {

    /**
     * These bytes begin with the PDF signature, so they match a .pdf name; other tests reuse them
     * under other names.
     */
    private static final byte[] PDF = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);

    @Test
    void aDesignerUploadIsKeptAndRecorded() throws Exception {
        // designer true, along with appNumber and formId, makes the upload leave a row in
        // bd_attachment keyed by its url.
        JSONObject answer = TestServer.multipart("/v2/demoapp/attachment/upload", "report.pdf", PDF,
                "appNumber", "demoapp", "formId", "demo_order", "designer", "true");
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        String url = answer.getJSONObject("data").getString("url");
        assertArrayEquals(PDF, TestServer.download(url).body());
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_attachment", "name,status",
                new QFilter[]{new QFilter("url", "=", url)});
        assertEquals(1, rows.size());
        assertEquals("report.pdf", rows.get(0).getString("name"));
        // Exactly one row is recorded, carrying the original file name and status 0.
        assertEquals(0, rows.get(0).getInt("status"));
    }

    @Test
    void aTempUploadAnswersAnAbsoluteUrl() throws Exception {
        // With tempStorage true, the url is absolute, pointing at localhost's tempfile download
        // with an id parameter.
        JSONObject answer = TestServer.multipart("/v2/demoapp/attachment/upload", "data.xlsx", PDF, "tempStorage", "true");
        String url = answer.getJSONObject("data").getString("url");
        assertTrue(url.matches("http://localhost:\\d+/tempfile/download\\.do\\?id=\\w+"), url);
        assertArrayEquals(PDF, TestServer.download(url).body());
    }

    @Test
    void theMaxSizeFollowsMaxuploadsize() {
        try {
            // The property counts megabytes: "3" gives 3 * 1024 * 1024 = 3145728 bytes.
            System.setProperty("maxuploadsize", "3");
            assertEquals(3L * 1024 * 1024, AttachmentRestApiServiceImpl.getMaxSize());
            // A value of 0 falls back to the file service's own maxUploadSize.
            System.setProperty("maxuploadsize", "0");
            assertEquals(AttachmentRestApiServiceImpl.getFileService().maxUploadSize(), AttachmentRestApiServiceImpl.getMaxSize());
        } finally {
            // Clearing the property in finally keeps the limit at its default for any later test,
            // even when an assertion fails.
            System.clearProperty("maxuploadsize");
        }
    }

    @Test
    void forbiddenTypesAreRefused() throws Exception {
        // The .exe extension alone is enough for a refusal, and the message names the extension.
        JSONObject answer = TestServer.multipart("/v2/demoapp/attachment/upload", "setup.exe", PDF);
        assertFalse(answer.getBooleanValue("status"));
        assertEquals("不允许上传该文件类型：exe", answer.getString("message"));
        // The name says .pdf, but the content does not match it, so the upload is refused as an
        // illegal file.
        JSONObject disguised = TestServer.multipart("/v2/demoapp/attachment/upload", "setup.pdf", "MZ\u0090".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("禁止上传非法文件。", disguised.getString("message"));
    }
}
