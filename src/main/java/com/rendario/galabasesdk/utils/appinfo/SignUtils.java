/*
 * Reads a channel string for the running app from its own installed APK file and caches it in a
 * static field. The reader finds the ZIP end-of-central-directory record, takes the central
 * directory offset from it, and checks whether the 16 bytes just before that offset hold the APK
 * Signing Block magic. With the magic present it walks the block's ID-value pairs looking for one
 * ID. Without it, it falls back to scanning entry names under META-INF/channel_. Each path that
 * finds nothing yields "unknown".
 */
package com.rendario.galabasesdk.utils.appinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SignUtils {

    private static final String TAG = "SignUtils";
    /**
     * Cached result. Any non-empty value, including "unknown", is returned by later calls without
     * touching the file again.
     */
    private static String sChannel;

    // V2 和 V3 签名方案的 APK 签名区块中新增了一种 ID-Value 结构的键值对，用来存储自定义信息。
    private static final String SIGNATURE_MAGIC_NUMBER = "APK Sig Block 42"; // 魔数，标识是否有V2/V3签名方案的区块
    /**
     * Little-endian ZIP signature of the end-of-central-directory record, equal to 0x06054B50.
     */
    private static final int CENTRAL_DIRECTORY_END_SIGN = 101010256;
    /**
     * Compared against the 4-byte ID of each signing-block pair; the first matching pair's value
     * becomes the channel.
     */
    private static final int CHANNEL_KV_ID = 65793;


    /**
     * Synchronized so that two first calls cannot parse the file concurrently and overwrite each
     * other's cache.
     */
    public synchronized static String getSignatureInfo(Context context) {
        if (!TextUtils.isEmpty(sChannel)) {
            return sChannel;
        }
        // Set before parsing so that every early return and the exception path hand back
        // "unknown".
        sChannel = "unknown";

        // Android 应用安装包分为V1、V2、V3 三种签名版本。
        String apkFilePath = context.getApplicationInfo().sourceDir;

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkFilePath);

            // 获取zip注释的长度
            String comment = zipFile.getComment();
            int commentLen = 0;
            if (comment != null && !comment.isEmpty()) {
                // The EOCD record is 22 fixed bytes followed by the comment, so it starts at file
                // length minus 22 minus the comment's byte length. For example, a 10000-byte file
                // with no comment has its EOCD at 9978. The byte length comes from the default
                // charset's encoding of the comment.
                commentLen = comment.getBytes().length;
            }
            File file = new File(apkFilePath);

            //读取并校验EOCD记录
            byte[] eocdData = readReserveData(file, file.length() - (22 + commentLen), 4);
            // The four bytes at 22 plus the comment length from the end hold the EOCD signature.
            // They are reversed so that the big-endian getInt reads the little-endian
            // value.
            ByteBuffer bydf = ByteBuffer.wrap(eocdData);
            if (bydf.getInt() != CENTRAL_DIRECTORY_END_SIGN) {
                // 未找到EOCD记录，直接返回unknown
                return sChannel;
            }
            long eocdOffset = file.length() - (22 + commentLen);

            // EOCD偏移16处存储的是中央目录的起始偏移
            byte[] centralDirOffsetBytes = readReserveData(file, eocdOffset + 16, 4);
            // Offset 16 of the EOCD holds an unsigned 32-bit central directory offset; masking
            // keeps values at or above 2^31 positive instead of negative.
            long centralDirOffset = ByteBuffer.wrap(centralDirOffsetBytes).getInt() & 0xFFFFFFFFL;

            //读取并校验Magic字段，在中央目录前面，包含v2签名信息或者v3签名信息
            byte[] magicData2 = readDataByOffset(file, centralDirOffset - 16, 16);
            // The magic is ASCII text stored in file order, so it is read without byte reversal.
            String magicNumber = new String(magicData2, StandardCharsets.UTF_8);
            if (!magicNumber.equals(SIGNATURE_MAGIC_NUMBER)) {
                // 非v2签名
                sChannel = handleV1(apkFilePath);
                return sChannel;
            }

            // 读取8字节，存储的是 APK signing Block 区块大小，位于Magic字段之前
            long sizeOffset = centralDirOffset - 24;
            byte[] sizeBytes = readReserveData(file, sizeOffset, 8);
            // The 8-byte size at centralDirOffset-24 counts the rest of the block after its
            // leading size field, so subtracting it from sizeOffset lands 16 bytes before that
            // leading field. Example: a central directory at 1000 with size 200 gives sizeOffset
            // 976, signingBlockOffset 776, the leading size field at 792 and the first pair at
            // 800.
            long signingBlockSize = ByteBuffer.wrap(sizeBytes).getLong();

            // 获取 APK Signing Block 的起始位置
            long signingBlockOffset = sizeOffset - signingBlockSize;

            // 读取8字节，存储的是 APK signing Block 区块大小 (Block size)
            byte[] blockSizeBytes = readReserveData(file, signingBlockOffset + 16, 8);
            // The leading and trailing size fields must hold the same value; a mismatch means
            // these bytes are not a signing block.
            if (signingBlockSize != ByteBuffer.wrap(blockSizeBytes).getLong()) {
                // 解析后发现和前面的对不上，未找到签名信息
                return sChannel;
            }

            // 遍历检查每一对数据
            long index = signingBlockOffset + 24;
            // Each pair is an 8-byte length, then a 4-byte ID and the value, with the length
            // covering ID plus value. At most five pairs are examined, and the scan stops early
            // once the next pair would start at the trailing size field.
            for (int onePair = 0; onePair < 5; onePair++) {
                // 读取8字节，key-value对的长度
                // 0-7  key-value Pair Size
                byte[] pairSizeBytes = readReserveData(file, index, 8);
                long pairSize = ByteBuffer.wrap(pairSizeBytes).getLong();

                // 8-11字节，存储的是 ID
                byte[] idBytes = readReserveData(file, index + 8, 4);
                int id =  ByteBuffer.wrap(idBytes).getInt() ;
                // 渠道信息对应的ID
                if ( id == CHANNEL_KV_ID ) {
                    // 12-(Pair Size+8) 字节，Value 存储的是自定义的数据，具体内容取决于 ID 和业务需求。
                    int size = (int)(pairSize - 4);
                    // The value length is the pair length minus the 4 ID bytes. For example,
                    // pairSize 12 gives an 8-byte value at index+12, and the next pair starts 20
                    // bytes after index. The value is decoded as UTF-8 without byte reversal.
                    byte[] channelBytes = readDataByOffset(file, index + 12, size);
                    sChannel = new String(channelBytes, StandardCharsets.UTF_8); // 把 ID-Value 结构的 Value 赋值给 value
                    return sChannel;
                }

                // 移动到下一对数据
                index += 8 + pairSize;

                // 如果index到达了区块大小字段的位置，就不再继续读取了
                if (index >= sizeOffset) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any parse or I/O failure is only printed, leaving the cached "unknown".
            e.printStackTrace();
        } finally {
            // The ZipFile is only needed for its comment but stays open until here; this close
            // runs on every return path.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sChannel;
    }

    /**
     * 根据偏移量和长度读取文件指定位置的数据
     * @param file 文件
     * @param offset 偏移量
     * @param length 长度
     * @return 读取的数据
     */
    private static byte[] readDataByOffset(File file, long offset, int length) throws Exception {

        // Each call opens a new stream, skips offset bytes from the file start, reads up to length
        // bytes into a zero-filled array, and closes the stream.
        InputStream inputStream = new FileInputStream(file);
        inputStream.skip(offset);
        byte[] data = new byte[length];
        inputStream.read(data, 0, length);

        inputStream.close();
        return data;
    }

    /**
     * 读取文件指定位置的数据，并进行字节反转
     * @param file 文件
     * @param offset 偏移量
     * @param length 长度
     * @return 字节反转后的数据
     */
    private static byte[] readReserveData(File file, long offset, int length) throws Exception {
        // Used for the EOCD and signing-block integer fields. For example, the EOCD signature
        // bytes 50 4B 05 06 become 06 05 4B 50, which getInt reads as 101010256.
        byte[] data = readDataByOffset(file, offset, length);
        reserveByteArray(data);
        return data;
    }

    /**
     * 反转字节数组
     * @param array 要反转的字节数组
     */
    private static void reserveByteArray(byte[] array) {
        // Swaps bytes from both ends in place; the middle byte of an odd-length array stays put.
        int length = array.length;
        for (int i = 0; i < length / 2; i++) {
            byte temp = array[i];
            array[i] = array[length - 1 - i];
            array[length - 1 - i] = temp;
        }
    }

    /**
     * 处理V1签名的函数
     * @param filePath 文件路径
     * @return V1签名中的渠道信息
     */
    private static String handleV1(String filePath) {
        // A prefix test on entry names only. With no name starting with META-INF, the file is
        // treated as not V1-signed.
        if (!isFolderExistsInZip(filePath, "META-INF")) {
            Log.e(TAG, "非V1签名！！！");
            return "unknown";
        }

        // A second pass reads local entries in file order, so the first entry under
        // META-INF/channel_ wins. The channel is the text after the last "channel_":
        // META-INF/channel_abc gives "abc". Names containing "../" are skipped.
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(filePath))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                if (!name.contains("../") && name.startsWith("META-INF/channel_")) {
                    name = entry.getName();
                   return name.substring(name.lastIndexOf("channel_") + "channel_".length());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "读取 ZIP 文件时出现错误：" + e.getMessage());
        }
        // Reached when no channel entry exists or reading fails.
        return "unknown";
    }

    /**
     * 检查ZIP文件中是否存在指定文件夹
     * @param filePath 文件路径
     * @param folderName 文件夹名
     * @return 是否存在
     */
    private static boolean isFolderExistsInZip(String filePath, String folderName) {
        // Returns true on the first entry whose name starts with folderName, so any name merely
        // beginning with that text counts. Read errors give false.
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(filePath))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.getName().contains("../") && entry.getName().startsWith(folderName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "读取 ZIP 文件时出现错误：" + e.getMessage());
        }
        return false;
    }

}
