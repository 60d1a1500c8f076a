// Stand-in for Google's APK-expansion (OBB) zip reader, ZipResourceFile of the Play "zip_file" library,
// which no package registry serves. It opens nothing: the constructor answers "not available" with an
// IOException, which the caller reports as a failed copy.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;

public class ZipResourceFile {
    public static final class ZipEntryRO {
        public String mFileName;
        public long mCRC32;
        public long mUncompressedLength;
    }

    public ZipResourceFile(String zipFileName) throws IOException {
        throw new IOException("APK expansion file reader not available in this build: " + zipFileName);
    }

    public ZipEntryRO[] getEntriesAt(String path) {
        return new ZipEntryRO[0];
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        throw new IOException("APK expansion file reader not available in this build");
    }
}
