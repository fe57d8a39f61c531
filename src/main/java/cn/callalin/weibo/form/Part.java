/*
 * Contract for one multipart section, which writes its own headers and content while the entity
 * adds the boundaries.
 */
package cn.callalin.weibo.form;

import java.io.IOException;
import java.io.OutputStream;

public interface Part {

    public void writeSelf(OutputStream out) throws IOException;

}
