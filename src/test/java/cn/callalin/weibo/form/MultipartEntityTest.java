package cn.callalin.weibo.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.fileupload.MultipartStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipartEntityTest {

    @Test
    public void nameValuePartsMakeABodyThatAServerParses() throws Exception {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart(new NameValuePart("status", "考试通过"));
        entity.addPart(new NameValuePart("token", 42));
        entity.finish();

        String contentType = entity.getContentType().getValue();
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        String boundary = contentType.substring(contentType.indexOf('=') + 1);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        assertEquals(body.size(), entity.getContentLength());
        assertTrue(body.toString("UTF-8").endsWith("--" + boundary + "--\r\n"));

        MultipartStream stream = new MultipartStream(new ByteArrayInputStream(body.toByteArray()),
                boundary.getBytes("UTF-8"), 4096, null);
        stream.setHeaderEncoding("UTF-8");
        assertTrue(stream.skipPreamble());
        assertEquals("考试通过", readPart(stream, "status"));
        assertTrue(stream.readBoundary());
        assertEquals("42", readPart(stream, "token"));
        assertFalse(stream.readBoundary());
    }

    private static String readPart(MultipartStream stream, String name) throws Exception {
        String headers = stream.readHeaders();
        assertTrue(headers, headers.contains("Content-Disposition: form-data; name=\"" + name + "\""));
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        stream.readBodyData(value);
        return value.toString("UTF-8");
    }
}
