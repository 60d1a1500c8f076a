/*
 * Writes the given files into one zip archive at zipFile, with each entry named by the file's bare
 * name, after creating any missing parent directories.
 */
package com.rendario.galabasesdk.utils.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩文件
 */
public class ZipHelper {

    /**
     * 把文件按各自的文件名放进一个压缩包，压缩包所在目录不存在时先创建
     */
    public static void zipFiles(File zipFile, List<File> files) throws Exception {
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new java.io.IOException("cannot create " + parent);
        }
        // The stream is closed even on failure, but a partly written archive stays on disk.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Only the bare name is kept, so two files with the same name in different folders
                // give a duplicate entry, and putNextEntry throws a ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    // read returns -1 at end of file, which ends the loop; each pass copies at
                    // most 8192 bytes.
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
