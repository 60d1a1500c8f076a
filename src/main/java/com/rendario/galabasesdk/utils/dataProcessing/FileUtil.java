/*
 * Static file helpers for an Android SDK: reading suffixes and sizes, hashing files with MD5 and
 * searching a directory tree for a hash, copying streams, Uris and base64 data into files,
 * decoding bitmaps, reading properties from the app's assets, and deleting or expiring cache
 * folders. Most helpers log failures through GalaLogManager and return null, false or "unknow"
 * instead of throwing; copyImageFile is the only one that declares IOException. copyFileToDCIM
 * publishes an image or video to the shared DCIM collection, through a pending MediaStore insert
 * on Android 10 and later and through a file-path insert plus a media scan before that. The class
 * keeps no state beyond two constants, and the temp and cache cleanups do their deleting on new
 * background threads.
 */
package com.rendario.galabasesdk.utils.dataProcessing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Properties;

public class FileUtil {
    /**
     * Tag for every log line written by copyFileToDCIM.
     */
    private static final String TAG_COPY_DCIM = "copyFileToDCIM";
    /**
     * Takes the text after the last '.' in the absolute path, so "photo.JPG" gives "JPG", a
     * trailing dot gives "" and a path with no dot gives "".
     */
    public static String getSuffix(File f) {
        String suf = "";
        String fileName = f.getAbsolutePath();
        int point = fileName.lastIndexOf('.');
        if (point >= 0) {
            suf = fileName.substring(point + 1);
        }
        return suf;
    }

    /**
     * Unlike the File overload, returns the input unchanged when there is no usable dot: null
     * stays null, "name" stays "name", and "name." stays "name." because a dot in the last
     * position is ignored; "a.tar.gz" gives "gz".
     */
    public static String getSuffix(String filepath) {
        String tmp = filepath;
        if (tmp != null && tmp.length() > 0) {
            int point = tmp.lastIndexOf('.');
            if (point > -1 && point < tmp.length() - 1) {
                tmp = tmp.substring(point + 1);
            }
        }
        return tmp;
    }

    /**
     * 获取给定路径的所有文件的总大小
     *
     * @param fileArrays 文件路径
     */
    public static long getDirFileTotalSize(String[] fileArrays) {
        // File.length() is 0 for a path that does not exist, so missing entries add nothing; a
        // null array throws NullPointerException.
        long totalSize = 0;
        for (String path : fileArrays) {
            totalSize += new File(path).length();
        }

        return totalSize;
    }

    /**
     * 返回指定进制的MD5字符串
     *
     * @param file  File(文件)
     * @param radix int (生成字符串的进制)
     */
    public static String getFileMD5s(File file, int radix) {
        // Returns null for a missing path or a directory; a null file throws NullPointerException
        // here, while getFileMD5 returns null for it.
        if (!file.isFile()) {
            return null;
        }
        int BUFFER_SIZE = 1024;
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[BUFFER_SIZE];
        int len = 0;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
            return null;
        } finally {
            IoUtil.closeQuietly(in);
        }
        // Signum 1 reads the 16-byte digest as a positive number, and toString(radix) drops
        // leading zeros, so with radix 16 a digest whose first byte is 0x00 yields 30 or fewer
        // digits instead of 32.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        String result = bigInt.toString(radix);
        return result;
    }

    /**
     * Lowercase hex alphabet indexed by a 4-bit value (0 to 15).
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * On success always returns exactly 32 lowercase hex characters, two per digest byte; returns
     * null for null, a non-regular file, or any read or digest error.
     */
    public static String getFileMD5(File file) {
        if ((file == null) || (!file.isFile())) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            byte[] bytes = digest.digest();
            char[] chars = new char[bytes.length * 2];

            for (int index = 0; index < bytes.length; ++index) {
                byte b = bytes[index];
                // Masking with 0xFF before the shift stops sign extension: byte 0xF0 (-16) becomes
                // 240, and 240 >>> 4 = 15 gives 'f', while the next line's 0xF0 & 0xF = 0 gives
                // '0', so the pair is "f0".
                chars[index * 2] = HEX_DIGITS[(b & 0xFF) >>> 4];
                chars[index * 2 + 1] = HEX_DIGITS[b & 0xF];
            }
            return new String(chars);
        } catch (Exception e) {
            GalaLogManager.e(e);
            return null;
        } finally {
            IoUtil.closeQuietly(in);
        }
    }

    /**
     * Depth-first search: a file matches when getFileMD5 equals md5 ignoring case; a directory is
     * searched child by child in listFiles order and stops at the first match. Every file is
     * hashed until a match, so cost grows with the whole tree; null comes back when nothing
     * matches.
     */
    public static File findFileByMD5(File f, String md5) {
        if ((f == null) || (md5 == null) || (md5.isEmpty())) {
            return null;
        }

        File resultFile = null;
        if (f.isFile()) {
            String temp = getFileMD5(f);
            if (md5.equalsIgnoreCase(temp)) {
                resultFile = f;
            }
        } else if (f.isDirectory()) {
            File[] fs = f.listFiles();
            // listFiles returns null when the directory cannot be read, which ends this branch
            // with no match.
            if (fs == null) {
                return null;
            }
            for (File file : fs) {
                resultFile = findFileByMD5(file, md5);
                if (resultFile != null) {
                    break;
                }
            }
        }
        return resultFile;
    }

    /**
     * Creates the file if absent; FileOutputStream then truncates any existing content. Both the
     * caller's input stream and the output are closed here. A missing parent folder or a read
     * failure is only logged, and a partial file may remain.
     */
    public static void copy(File file, InputStream inputStream) {

        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int lenRead;
            while ((lenRead = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, lenRead);
            }
        } catch (IOException e) {
            GalaLogManager.e(e);
        } finally {
            IoUtil.closeQuietly(inputStream);
            IoUtil.closeQuietly(fos);
        }
    }

    public static Bitmap byteToBitmap(byte[] byteArray) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 8 decodes every eighth pixel in each dimension, so an 800x600 image comes
        // back as 100x75; undecodable bytes give null.
        options.inSampleSize = 8;
        ByteArrayInputStream ins = new ByteArrayInputStream(byteArray);
        try {
            // The SoftReference is read right away, so the caller receives an ordinary strong
            // reference to the bitmap.
            SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(BitmapFactory.decodeStream(ins, null, options));
            return bitmap.get();
        } catch (Exception e) {
            GalaLogManager.e(e);
        } finally {
            IoUtil.closeQuietly(ins);
        }
        return null;
    }

    /**
     * 将base64数据转化成文件保存到指定路径
     *
     * @param base64 数据
     * @param file   文件路径
     *
     * @return 是否成功
     */
    public static boolean base64ToFile(String base64, String file) {

        // Malformed base64 throws IllegalArgumentException from Base64.decode, which is not caught
        // here and reaches the caller.
        byte[] datas = Base64.decode(base64, Base64.DEFAULT);

        for (int i = 0; i < datas.length; ++i) {
            if (datas[i] < 0) {
                datas[i] += 256;
            }
        }
        FileOutputStream out = null;
        try {
            // Overwrites any existing file; a missing parent folder ends in FileNotFoundException,
            // logged, and false.
            out = new FileOutputStream(file);
            out.write(datas);
            out.flush();
            return true;
        } catch (FileNotFoundException e) {
            GalaLogManager.e(e);
        } catch (IOException e) {
            GalaLogManager.e(e);
        } finally {
            IoUtil.closeQuietly(out);
        }
        return false;
    }

    /**
     * Always writes to the same "bb_share.jpg" at the root of external storage, replacing the
     * previous copy, and returns that path.
     */
    public static String copyImageFile(InputStream inputStream) throws IOException {
        String path = Environment.getExternalStorageDirectory().getPath() + "/bb_share.jpg";
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }

        OutputStream outputStream = new FileOutputStream(file);
        try {

        byte[] data = new byte[1024];
        int len = 0;
        while (true) {
            len = inputStream.read(data);
            if (len == -1) {
                break;
            }
            // A zero-length read is not end of stream, so one byte is read with the blocking
            // read() instead, which keeps the loop from spinning without progress.
            if (len == 0) {
                int c = inputStream.read();
                if (c < 0) {
                    break; // EOF.
                }
                outputStream.write(c);
                continue;
            }
            outputStream.write(data, 0, len);
        }

        } finally {
            // The output is closed even on failure; the caller's input stream is closed on the
            // next statement only when the copy succeeded.
            outputStream.close();
        }
        inputStream.close();

        return path;
    }

    /**
     * 读取assets中game_config.properties的属性值，读取失败返回"unknow"
     *
     * @param context  上下文，为空时使用全局applicationContext
     * @param propName 属性名
     */
    public static String readGamePropertyInfo(Context context, String propName) {
        // A null context falls back once to GalaContext.applicationContext; the recursive call has
        // a non-null context, so it cannot recurse again. With both null the result is "unknow".
        if (context == null) {

            if (GalaContext.applicationContext != null) {
                return readGamePropertyInfo(GalaContext.applicationContext, propName);
            }

            return "unknow";
        }

        Properties properties = new Properties();
        InputStream resourceAsStream = null;
        try {
            // The asset is opened and parsed again on every call; nothing is cached between
            // lookups.
            resourceAsStream = context.getAssets().open("game_config.properties");
            properties.load(resourceAsStream);
        } catch (IOException e) {
            GalaLogManager.e(e);
            return "unknow";
        } finally {
            IoUtil.closeQuietly(resourceAsStream);
        }
        // A missing key, an unreadable file and a value literally equal to "unknow" all return the
        // same string, so callers cannot tell them apart.
        String value = properties.getProperty(propName);
        if (value == null) {
            return "unknow";
        }
        return value;
    }

    /**
     * 读取assets中gala_sdk_config.properties的属性值，读取失败返回"unknow"
     *
     * @param context  上下文，为空时使用全局applicationContext
     * @param propName 属性名
     */
    public static String readSDKPropertyInfo(Context context, String propName) {
        // Same lookup and fallback as readGamePropertyInfo, against a different asset file.
        if (context == null) {

            if (GalaContext.applicationContext != null) {
                return readSDKPropertyInfo(GalaContext.applicationContext, propName);
            }

            return "unknow";
        }

        Properties properties = new Properties();
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = context.getAssets().open("gala_sdk_config.properties");
            properties.load(resourceAsStream);
        } catch (IOException e) {
            GalaLogManager.e(e);
            return "unknow";
        } finally {
            IoUtil.closeQuietly(resourceAsStream);
        }
        String value = properties.getProperty(propName);
        if (value == null) {
            return "unknow";
        }
        return value;
    }

    /**
     * @param fileName 文件名
     * @param propName 属性名
     */
    public static String readPropertyInfoByFileName(Context context, String fileName, String propName) {

        // No null-context fallback here: a null context throws NullPointerException at getAssets.
        // fileName is a path inside assets.
        Properties properties = new Properties();
        InputStream resourceAsStream = null;
        try {

            resourceAsStream = context.getAssets().open(fileName);
            properties.load(resourceAsStream);
        } catch (IOException e) {
            GalaLogManager.e(e);
            return "unknow";
        } finally {
            IoUtil.closeQuietly(resourceAsStream);
        }
        String value = properties.getProperty(propName);
        if (value == null) {
            return "unknow";
        }
        return value;
    }

    /**
     * 删除文件夹目录
     *
     * @param path 要删除的目录
     */
    public static void deleteDirectory(File path) {
        // Deletes the contents and then the directory itself.
        deleteDirectory(path, true);
    }

    /**
     * 删除文件夹目录
     *
     * @param path          要删除的目录
     * @param deleteSelfDir 是否要删除目录自身
     */
    public static void deleteDirectory(File path, boolean deleteSelfDir) {
        // Only directories are handled; null or a regular file returns without deleting anything.
        if (path == null || path.isFile()) {
            return;
        }
        File[] files = path.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Children are removed before their parent because File.delete fails on a
                    // non-empty directory; delete results are ignored, so entries that cannot be
                    // removed stay and their parent stays too.
                    deleteDirectory(f, true);
                } else {
                    f.delete();
                }
            }
        }

        if (deleteSelfDir) {
            path.delete();
        }
    }

    /**
     * Decodes as UTF-8 line by line and appends "\n" after every line, so "\r\n" endings become
     * "\n" and text without a final newline gains one; an empty stream gives "". The stream is not
     * closed, and a read error returns what was read so far.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 确保文件的父目录存在，如果不存在则创建目录
     */
    public static boolean ensurePathExists(File f) {
        // True when the path has no parent (a bare relative name), when the parent already exists,
        // or when mkdirs created it.
        boolean result = false;
        File parent = f.getParentFile();
        if (parent == null) {
            result = true;
        } else if (parent.exists()) {
            result = true;
        } else {
            result = parent.mkdirs();
        }
        return result;
    }


    public static File getTempDirForCopyingFiles(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; File(null,
        // child) then gives the relative path "tempFiles". The mkdirs result is ignored, so the
        // returned folder may not exist.
        File tempDir = new File(context.getExternalCacheDir(), "tempFiles");
        tempDir.mkdirs();
        return tempDir;
    }

    public static void cleanTempDirForCopyingFiles(Context context) {
        // getTempDirForCopyingFiles has just called mkdirs, so the folder usually exists; the
        // thread removes it with its contents, and the next call to getTempDirForCopyingFiles
        // creates it again.
        final File dir = getTempDirForCopyingFiles(context);
        if (dir.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteDirectory(dir);
                }
            }).start();
        }
    }

    public static void cleanExpiredGalaBaseSDKCache(Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable, hence the null
        // check.
        final File cacheDir = context.getExternalFilesDir("GalaBaseSDKCache");
        if (cacheDir != null && cacheDir.exists()) {
            //七天过期
            final long expireTimeMillis = 1000 * 60 * 60 * 24 * 7;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The time is taken once when the thread starts; only top-level regular files
                    // older than seven days are deleted, and subfolders are kept.
                    long now = System.currentTimeMillis();
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile() && now - file.lastModified() > expireTimeMillis) {
                                file.delete();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Creates parent folders, then copies the content Uri into path, overwriting any file there.
     * Returns true only after the whole copy; a null stream from the resolver fails at read, is
     * caught, and gives false.
     */
    public static boolean saveUriToPath(Context context, Uri uri, String path) {
        if (!ensurePathExists(new File(path))) {
            return false;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(path);
            byte[] buffer = new byte[2048];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(out);
            IoUtil.closeQuietly(in);
        }
        return false;
    }

    /**
     * 按层级创建文件路径，最后生成的为 mBase/paths[0]/paths[1]/.../paths[n-1] ， 如果mBase为null 则返回 new
     * File（paths[0]/paths[1]/.../paths[n-1]）
     */
    public static File buildPath(File mBase, String... paths) {
        // With no segments the base is returned as is, possibly null; buildPath(new File("/data"),
        // "x", "y.txt") gives /data/x/y.txt.
        File cur = mBase;
        for (String p : paths) {
            if (cur == null) {
                cur = new File(p);
            } else {
                cur = new File(cur, p);
            }
        }

        return cur;
    }

    /**
     * The type comes only from the name's extension via the JDK's file-name map, so file content
     * is not inspected and an unknown extension gives null.
     */
    public static String getMimeType(File file) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(file.getName());
    }

    /**
     * Copies an image or video file into the shared DCIM collection and returns whether the media
     * entry was written. On Android 10 and later failures remove the inserted row; earlier
     * versions write to an absolute DCIM path and then request a media scan.
     */
    public static boolean copyFileToDCIM(Context context, File sourceFile) {

        String mimeType = getMimeType(sourceFile);
        if (mimeType == null) {
            GalaLogManager.e(TAG_COPY_DCIM, "getMimeType returned null, file=" + sourceFile.getAbsolutePath());
            return false;
        }

        mimeType = mimeType.toLowerCase();

        // Image is tested first, so a type counts as video only when it is not an image; any other
        // type returns false below.
        boolean isImage = mimeType.contains("image/");
        boolean isVideo = !isImage && mimeType.contains("video/");

        Uri externalUri = null;

        int mediaDataType = 0; // 0=image, 1=video
        if (isImage) {
            externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mediaDataType = 0;
        } else if (isVideo) {
            externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mediaDataType = 1;
        }

        if (externalUri == null) {
            GalaLogManager.e(TAG_COPY_DCIM, "unsupported mimeType=" + mimeType + ", file=" + sourceFile.getName());
            return false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.getName());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // MediaStore date columns hold seconds, so milliseconds are divided by 1000: 5,999 ms
        // becomes 5.
        long dateAddedSeconds = System.currentTimeMillis() / 1000;
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, dateAddedSeconds);
        contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, dateAddedSeconds);

        // Duration and resolution share one try, so a null duration (parseLong throws
        // NumberFormatException) also skips resolution; the insert still goes ahead without them.
        if (mediaDataType == 1) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(sourceFile.getAbsolutePath());
                contentValues.put(MediaStore.Video.Media.DURATION,
                        Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                contentValues.put(MediaStore.Video.Media.RESOLUTION,
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "x" +
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                //视频元数据读取失败：不影响主流程，但媒体库可能缺少时长/分辨率信息
                //降级处理：跳过元数据，正常写入媒体库（仅 duration/resolution 字段为空）
                GalaLogManager.e(TAG_COPY_DCIM, "video metadata extraction failed: " + e.getMessage());
            } finally {
                // release is attempted whenever a retriever was created, and its own exceptions
                // are ignored so cleanup cannot fail the copy.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = null;
        FileInputStream inputStream = null;
        OutputStream outputStream = null;

        ///10以上需通过媒体库接口传入文件Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH places the item under DCIM, and IS_PENDING 1 keeps it hidden from
            // other apps until the write completes and the flag is cleared.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            contentUri = resolver.insert(externalUri, contentValues);
            if (contentUri == null) {
                GalaLogManager.e(TAG_COPY_DCIM, "Android 10+ insert returned null, mimeType=" + mimeType);
                return false;
            }
            try {
                outputStream = resolver.openOutputStream(contentUri);
                if (outputStream == null) {
                    GalaLogManager.e(TAG_COPY_DCIM, "Android 10+ openOutputStream returned null, uri=" + contentUri);
                    // Removes the just-inserted row so no empty pending entry remains.
                    resolver.delete(contentUri, null, null);
                    return false;
                }
                inputStream = new FileInputStream(sourceFile);
                byte[] buffer = new byte[2048];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            } catch (Exception e) {
                //写入失败或中途失败：清理已创建的媒体记录，避免产生空壳文件
                GalaLogManager.e(TAG_COPY_DCIM, "Android 10+ write failed: " + e.getMessage());
                resolver.delete(contentUri, null, null);
                return false;
            } finally {
                IoUtil.closeQuietly(inputStream);
                IoUtil.closeQuietly(outputStream);
            }
            // Clearing first means the update sends only IS_PENDING 0, which publishes the item;
            // the update's result is not checked before returning true.
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(contentUri, contentValues, null, null);
            return true;
        } else {
            // Before Android 10 the DATA column carries the absolute target path; a file with the
            // same name already in DCIM is overwritten when the fallback stream is used.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File dest = new File(dir, sourceFile.getName());
            contentValues.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
            contentUri = resolver.insert(externalUri, contentValues);
            // Recorded before contentUri can be replaced by a file Uri in the fallback, so delete
            // is only ever called on a row that insert really created.
            boolean inserted = contentUri != null;
            try {
                //insert返回uri为空时，采取FileOutputStream流
                if (contentUri != null) {
                    outputStream = resolver.openOutputStream(contentUri);
                } else {
                    GalaLogManager.e(TAG_COPY_DCIM, "Android 9- insert returned null, fallback to FileOutputStream");
                    outputStream = new FileOutputStream(dest);
                    contentUri = Uri.fromFile(dest);
                }
                if (outputStream == null) {
                    GalaLogManager.e(TAG_COPY_DCIM, "Android 9- openOutputStream returned null, uri=" + contentUri);
                    if (inserted) {
                        resolver.delete(contentUri, null, null);
                    }
                    return false;
                }
                inputStream = new FileInputStream(sourceFile);
                byte[] buffer = new byte[2048];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                // Asks the media scanner to index the new file, which matters most in the fallback
                // path where no MediaStore row exists; the scan runs asynchronously with no
                // callback.
                MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, null);
                return true;
            } catch (Exception e) {
                GalaLogManager.e(TAG_COPY_DCIM, "Android 9- write failed: " + e.getMessage());
                if (inserted) {
                    resolver.delete(contentUri, null, null);
                }
            } finally {
                IoUtil.closeQuietly(inputStream);
                IoUtil.closeQuietly(outputStream);
            }
            // Reached only after an exception in the copy, once any inserted row has been deleted.
            return false;
        }
    }
}
