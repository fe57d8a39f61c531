package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A data folder zipped, its entries in name order with a fixed time, so its MD5 stays the same. */
final class Zips {

    private Zips() {
    }

    static byte[] zip(String folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        add(out, StandIn.dataFile(folder), "");
        out.close();
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream out, File dir, String prefix) throws Exception {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                add(out, file, prefix + file.getName() + "/");
                continue;
            }
            ZipEntry entry = new ZipEntry(prefix + file.getName());
            entry.setTime(0);
            out.putNextEntry(entry);
            out.write(StandIn.readFile(file));
            out.closeEntry();
        }
    }
}
