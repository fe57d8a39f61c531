/*
 * A form-field part that builds its Content-Disposition header, blank line and value once, then
 * writes that text as UTF-8 bytes into a multipart body.
 */
package cn.callalin.weibo.form;

import java.io.IOException;
import java.io.OutputStream;

public class NameValuePart implements Part {

    private final String name;
    private final String value;
    private final String toWrite;

    public NameValuePart(String name, Object value) {
        this.name = name;
        this.value = String.valueOf(value);
        StringBuilder sb = new StringBuilder();
        // No Content-Type header is written, and the name is placed between the quotes exactly as
        // given.
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n").append(value);
        toWrite = sb.toString();
    }

    public void writeSelf(OutputStream out) throws IOException {
        out.write(toWrite.getBytes("UTF-8"));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
