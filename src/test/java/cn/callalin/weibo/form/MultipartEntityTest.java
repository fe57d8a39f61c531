package cn.callalin.weibo.form;

import static org.junit.Assert.assertArrayEquals;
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
        // All parts are added before finish(); the body below is then expected to close with the
        // final delimiter.
        entity.finish();

        String contentType = entity.getContentType().getValue();
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        // Everything after the first '=' is the boundary. This holds because the type prefix has
        // no other '='.
        String boundary = contentType.substring(contentType.indexOf('=') + 1);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        // The declared length must equal the bytes written; a server reading by length would
        // otherwise cut or wait.
        assertEquals(body.size(), entity.getContentLength());
        assertTrue(body.toString("UTF-8").endsWith("--" + boundary + "--\r\n"));

        MultipartStream stream = new MultipartStream(new ByteArrayInputStream(body.toByteArray()),
                boundary.getBytes("UTF-8"), 4096, null);
        stream.setHeaderEncoding("UTF-8");
        assertTrue(stream.skipPreamble());
        assertEquals("考试通过", readPart(stream, "status"));
        assertTrue(stream.readBoundary());
        // The int 42 is sent as the text "42".
        assertEquals("42", readPart(stream, "token"));
        // false here means the closing "--boundary--" ended the body, so there are exactly two
        // parts.
        assertFalse(stream.readBoundary());
    }

    @Test
    public void aFilePartCarriesItsNameTypeAndBytes() throws Exception {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart(new NameValuePart("status", "路考"));
        FilePart pic = new FilePart("pic", "pic.png", "image/png");
        // CR, LF and a zero byte inside the data check that the part is copied byte for byte, not
        // handled as text or lines.
        byte[] image = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1 };
        pic.setData(image);
        entity.addPart(pic);
        entity.finish();
        String contentType = entity.getContentType().getValue();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        MultipartStream stream = new MultipartStream(new ByteArrayInputStream(body.toByteArray()),
                contentType.substring(contentType.indexOf('=') + 1).getBytes("UTF-8"), 4096, null);
        assertTrue(stream.skipPreamble());
        assertEquals("路考", readPart(stream, "status"));
        assertTrue(stream.readBoundary());
        String headers = stream.readHeaders();
        assertTrue(headers, headers.contains("name=\"pic\"; filename=\"pic.png\""));
        assertTrue(headers, headers.contains("Content-Type: image/png"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        stream.readBodyData(file);
        assertArrayEquals(image, file.toByteArray());
        assertFalse(stream.readBoundary());
    }

    /**
     * Reads one part: checks that its headers name it, then returns its body as UTF-8.
     */
    private static String readPart(MultipartStream stream, String name) throws Exception {
        String headers = stream.readHeaders();
        assertTrue(headers, headers.contains("Content-Disposition: form-data; name=\"" + name + "\""));
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        stream.readBodyData(value);
        return value.toString("UTF-8");
    }
}
