/*
 * Builds a multipart/form-data body in memory. Parts are added in order, finish serializes them
 * once around a random boundary, and the HttpEntity methods then serve that byte array.
 * getContentLength, getContent and writeTo throw IllegalStateException until finish has run. Parts
 * added afterwards are not sent unless finish is called again.
 */
package cn.callalin.weibo.form;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity {

    /**
     * All 64 characters can appear in a header value without quoting.
     */
    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();

    private final String boundary;
    private final Header contentType;

    private byte[] data;
    private long length;

    /**
     * volatile so that another thread sees the flag only after finish has assigned data and
     * length.
     */
    private volatile boolean finished;

    private List<Part> partList;

    public MultipartEntity() {
        final Random rand = new Random();
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }
        partList = new ArrayList<Part>();
        boundary = sb.toString();
        Log.d("WeiboDebug", "boundary = " + boundary);
        contentType = new BasicHeader("Content-Type", generateContentType());
    }

    public String generateContentType() {
        StringBuilder sb = new StringBuilder();
        sb.append("multipart/form-data; boundary=").append(boundary);
        return sb.toString();
    }

    public void addPart(Part part) {
        partList.add(part);
    }

    /**
     * The body is a stored byte array and can be written any number of times, so chunked and
     * streaming both report false.
     */
    public boolean isRepeatable() {
        return true;
    }

    public boolean isChunked() {
        return !isRepeatable();
    }

    public long getContentLength() {
        if (!finished) {
            throw new IllegalStateException("Current state is not finished!");
        }
        return length;
    }

    public Header getContentType() {
        return contentType;
    }

    public Header getContentEncoding() {
        return null;
    }

    public InputStream getContent() throws IOException, IllegalStateException {
        Log.d("WeiboDebug", "MultipartEntity,getContent:" + boundary);
        if (!finished) {
            throw new IllegalStateException("Current state is not finished!");
        }
        return new ByteArrayInputStream(data);
    }

    public void writeTo(final OutputStream outstream) throws IOException {
        Log.d("WeiboDebug", "MultipartEntity,writeTo:" + outstream);
        if (!finished) {
            throw new IllegalStateException("Current state is not finished!");
        }
        outstream.write(data);
    }

    public boolean isStreaming() {
        return !isRepeatable();
    }

    public void consumeContent() throws IOException {
    }

    public void finish() throws IOException {
        // The body is serialized before the flag is set, so finished is never true while data is
        // still missing.
        calculateLength();
        finished = true;
    }

    private void calculateLength() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (Part part : partList) {
            // Each part gets "--boundary" and CRLF, then its own headers and content, then CRLF.
            // The closing delimiter adds "--" after the boundary. With one field a=1 and boundary
            // B, the body is "--B\r\nContent-Disposition: form-data;
            // name=\"a\"\r\n\r\n1\r\n--B--\r\n".
            bout.write(("--" + boundary).getBytes("UTF-8"));
            bout.write("\r\n".getBytes("UTF-8"));
            part.writeSelf(bout);
            bout.write("\r\n".getBytes("UTF-8"));
        }
        bout.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        data = bout.toByteArray();
        // The length is in bytes, so values with multibyte UTF-8 characters count for more than
        // their char length.
        length = data.length;
        // the body carries request credentials, so only its size is logged
        Log.d("WeiboDebug", "data length=" + length);
    }
}
