package cn.callalin.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {


    @Test
    public void readContentByLineKeepsTheNonEmptyLinesInAListThatCanChange() {
        // Covers \r\n endings, a blank line and surrounding spaces. Lines are trimmed and empty
        // ones are dropped.
        List<String> lines = DataUtils.readContentByLine("倒车入库-a.htm\r\n\n  侧方停车-b.htm \n");
        assertEquals(Arrays.asList("倒车入库-a.htm", "侧方停车-b.htm"), lines);
        // The returned list must accept additions. An unmodifiable list would throw here.
        lines.add("c");
        // A null input gives an empty list, not null.
        assertTrue(DataUtils.readContentByLine(null).isEmpty());

        File file = DataUtils.createIfNotExistsOnPhone("lines.txt");
        DataUtils.saveToFile("x\ny", file);
        assertEquals(Arrays.asList("x", "y"), DataUtils.readContentByLine(DataUtils.readFile(file)));
    }

    @Test
    public void aDownloadedZipIsUnpackedAndABadMd5IsRefused() throws Exception {
        byte[] zip = zip("htmzip/popup.html", "<p>弹窗</p>", "htmzip/img/a.txt", "a");
        StandIn.setData("files/package.zip", zip);
        String url = "http://webupdate.service.example/files/package.zip";

        File file = new File(DataUtils.getTempDir(), "package.zip");
        // The expected md5 is passed in upper case while the helper makes lower-case hex, so the
        // check must ignore case.
        DataUtils.downloadURLToFile(url, file, md5(zip).toUpperCase());
        File dir = DataUtils.createDirIfNotExists("unpacked");
        DataUtils.extractZipFile(file, dir);
        assertEquals("<p>弹窗</p>", DataUtils.readFile(new File(dir, "htmzip/popup.html")));
        assertEquals("a", DataUtils.readFile(new File(dir, "htmzip/img/a.txt")));
        DataUtils.deleteFileOrDir(dir);
        assertFalse(dir.exists());

        File refused = new File(DataUtils.getTempDir(), "refused.zip");
        try {
            // A mismatch must throw IOException and leave no file behind at the target path.
            DataUtils.downloadURLToFile(url, refused, md5("other".getBytes()));
            fail("a download whose md5 does not match must be refused");
        } catch (IOException expected) {
            assertFalse(refused.exists());
        }
    }

    /**
     * Arguments alternate entry name and text. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Lower-case hex, two digits per byte, so 32 characters for an MD5.
     */
    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
