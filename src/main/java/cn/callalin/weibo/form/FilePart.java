package cn.callalin.weibo.form;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A file field of a multipart form; without data it is sent empty.
 */
public class FilePart implements Part {

    private final String name;
    private final String fileName;
    private final String contentType;
    private byte[] data = new byte[0];

    public FilePart(String name, String fileName, String contentType) {
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public void setData(byte[] data) {
        // Null becomes an empty array, so writeSelf always has bytes to write.
        this.data = data == null ? new byte[0] : data;
    }

    public void writeSelf(OutputStream out) throws IOException {
        // Writes only the part's headers and data; the caller writes the boundary lines around it.
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
    }
}
