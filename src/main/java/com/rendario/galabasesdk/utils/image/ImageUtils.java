/*
 * Loads an image from a URL or a local path on a shared background pool and can shrink it below a
 * byte limit. It writes the bytes to a file under the app's external cache "img" directory and
 * passes the path and bitmap to a callback. compressBitmapInternal cuts size first with JPEG
 * quality and then by binary search over a scale factor. It returns the bitmap and bytes together
 * in Result, and each caller decides what to keep and recycle. Other helpers decode from a URL,
 * save bitmaps or bytes, and turn bitmaps into JPEG bytes.
 */
package com.rendario.galabasesdk.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.io.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageUtils {

    /**
     * 加载图片
     * 目标可以是url、sd卡路径、[或者asset内的文件，这个先不管]
     *
     * @param context 上下文对象
     * @param target  图片来源地址
     * @param listener    监听器
     */
    public static void loadBitmap(Context context, String target, final LoadImageCallback listener) {
        // A maxLength of -1 turns needCompress off, so the image is never compressed.
        loadBitmap(context, target, -1, listener);
    }

    public static void loadBitmap(final Context context, final String source, final long maxLength, final LoadImageCallback callback) {
        final boolean needCompress = maxLength > 0;
        // All work, including the callback, runs on an EXECUTOR worker thread, not on the caller's
        // thread.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                byte[] imageByteArray;
                Bitmap bitmap = null;
                boolean succeed;
                String fileSourceDirPath = new File(context.getExternalCacheDir(), "img").getAbsolutePath();
                // The file name is the current millisecond plus a random UUID, so each load writes
                // its own file.
                String fileSource = new File(fileSourceDirPath, System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg").getAbsolutePath();
                // Uses JPEG quality 80 and threshold 0.8: the scale search stops once a candidate
                // reaches at least 80% of maxLength.
                CompressOptions options = new CompressOptions(80, maxLength, .8);
                // The "http" prefix also covers "https"; every other string is treated as a file
                // path.
                if (source.startsWith("http")) {
                    // 网络图片
                    imageByteArray = downloadImageToByteArray(source);
                    // downloadImageToByteArray returns the empty array on failure, so a length of
                    // 0 means the download failed.
                    if (imageByteArray.length > 0) {
                        bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                        if (bitmap != null) {
                            if (needCompress && imageByteArray.length > maxLength) {
                                Result compressResult = compressBitmapInternal(bitmap, options);
                                // The compressed result is adopted only when it is smaller and
                                // holds a different bitmap. When the quality pass alone fits,
                                // Result carries the same bitmap, and the downloaded bytes are
                                // saved unchanged. An empty Result also passes this test: it
                                // leaves a null bitmap and empty bytes, so the save returns false
                                // and onFail is called.
                                if (compressResult.byteArray.length < imageByteArray.length && compressResult.bitmap != bitmap) {
                                    bitmap.recycle();
                                    bitmap = compressResult.bitmap;
                                    imageByteArray = compressResult.byteArray;
                                }
                            }
                            // The bytes are written as they are, whatever their format, to a file
                            // whose name ends in ".jpg".
                            succeed = saveByteArrayToPath(imageByteArray, fileSource);
                            imageByteArray = null;
                        } else {
                            succeed = false;
                        }
                    } else {
                        succeed = false;
                    }
                } else {
                    // Starts true because a local image that needs no compression is never written
                    // anywhere.
                    succeed = true;
                    // 本地图片
                    File file = new File(source);
                    if (file.exists()) {
                        long fileSize = file.length();
                        bitmap = BitmapFactory.decodeFile(source);
                        if (bitmap != null) {
                            if (needCompress && fileSize > maxLength) {
                                Result compressResult = compressBitmapInternal(bitmap, options);
                                // Unlike the network branch, compressResult.byteArray is saved
                                // below even when the bitmap is not adopted. If the quality pass
                                // alone fit, those are the quality-80 bytes.
                                if (compressResult.byteArray.length < fileSize && compressResult.bitmap != bitmap) {
                                    bitmap.recycle();
                                    bitmap = compressResult.bitmap;
                                }
                                succeed = saveByteArrayToPath(compressResult.byteArray, fileSource);
                            } else {
                                // No compression is needed, so the callback receives the original
                                // path and no copy is made.
                                fileSource = source;
                            }
                        } else {
                            succeed = false;
                        }
                    } else {
                        succeed = false;
                    }
                }

                // Both checks are needed: an empty compression result can leave succeed false or
                // bitmap null.
                if (succeed && bitmap != null) {
                    callback.onSuccess(fileSource, bitmap);
                } else {
                    callback.onFail(new RuntimeException("bitmap decode failed, string: " + source));
                }
            }
        });
    }

    /**
     * 根据url加载图片
     *
     * @param url url
     * @return 获取到的图片
     */
    public static Bitmap decodeBitmapFromUrl(String url) {
        // Downloads and decodes on the caller's thread, with no compression. It returns null for
        // an empty url, any exception, or data that does not decode.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            URL mImageUrl = new URL(url);
            URLConnection conn = mImageUrl.openConnection();
            conn.connect();
            inputStream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(inputStream);
        }
        return bitmap;
    }

    /**
     * Reads the whole response into memory in 1024-byte chunks. It returns the shared empty array
     * for an empty source or any exception, so callers test length, not null.
     */
    private static byte[] downloadImageToByteArray(String source) {
        if (TextUtils.isEmpty(source)) {
            return EMPTY_BYTE_ARRAY;
        }
        InputStream inputStream = null;
        try {
            URL mImageUrl = new URL(source);
            URLConnection conn = mImageUrl.openConnection();
            conn.connect();
            inputStream = conn.getInputStream();
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(bytes)) != -1) {
                bais.write(bytes, 0, len);
            }
            return bais.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(inputStream);
        }
        return EMPTY_BYTE_ARRAY;
    }

    /**
     * Returns false for a null bitmap, a path that cannot be prepared, or an exception. Otherwise
     * it returns what Bitmap.compress reports.
     */
    public static boolean saveBitmapToPath(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return false;
        }
        if (!FileUtil.ensurePathExists(new File(path))) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            return bitmap.compress(format, quality, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(fos);
        }
        return false;
    }

    /**
     * A single zero-length array stands for "no data" throughout, so callers check length rather
     * than null.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Rejects null or empty data and a null path before touching the file system.
     */
    private static boolean saveByteArrayToPath(byte[] byteArray, String path) {
        if (byteArray == null || byteArray.length <= 0) {
            return false;
        }
        if (path == null) {
            return false;
        }
        if (!FileUtil.ensurePathExists(new File(path))) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write(byteArray, 0, byteArray.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(fos);
        }
        return false;
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean recycle) {
        return bitmapToByteArray(bitmap, recycle, 100);
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean recycle, int quality) {
        if (bitmap == null) {
            return EMPTY_BYTE_ARRAY;
        }
        boolean success;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // When recycle is true, the bitmap is recycled even if compress failed, so the caller must
        // not use it afterwards.
        if (recycle) {
            bitmap.recycle();
        }
        return success ? output.toByteArray() : EMPTY_BYTE_ARRAY;
    }

    public static Bitmap createScaledBitmap(Bitmap src, double ratio) {
        // The sizes are truncated: a 100x50 bitmap at ratio 0.001 gives 0x0, and null is returned.
        int width = (int) (src.getWidth() * ratio), height = (int) (src.getHeight() * ratio);
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(src, width, height, false);
    }

    /**
     * @param bitmap  B_0
     * @param options 图片压缩参数
     * @return 压缩图
     */
    public static byte[] compressBitmapToByteArray(Bitmap bitmap, CompressOptions options) {
        Result result = compressBitmapInternal(bitmap, options);
        // Recycles only a scaled copy, never the caller's bitmap, since Result may hold the input
        // itself.
        if (result.bitmap != null && result.bitmap != bitmap) {
            result.bitmap.recycle();
            result.bitmap = null;
        }
        return result.byteArray;
    }

    /**
     * @param bitmap  B_0
     * @param options 图片压缩参数
     * @return 压缩图
     */
    public static Bitmap compressBitmap(Bitmap bitmap, CompressOptions options) {
        Result result = compressBitmapInternal(bitmap, options);
        // The returned bitmap may be the input itself, a new scaled bitmap the caller must
        // recycle, or null on failure.
        result.byteArray = null;
        return result.bitmap;
    }

    /**
     * 首先按照参数给与的质量参数进行压缩，使B_0变为 B_q
     * 1. 若 B_q 小于给定大小，则返回B_q
     * 2. 否则，二分法取得下一个尺寸 (B_{k+1}) 压缩并记录 (B_k) ，再与给定大小作比较
     * a. 给定大小 >= B_k 继续与 B_{k+1} 比较
     * b. 给定大小 < B_{k+1} 继续与 B_k 比较
     * 3. 直到阈值小于给定大小的 (0, 1) ，则允许退出比较
     * 4. 若最终 B_q 或 B_k 都大于给定大小时，则返回退出值，否则返回限定压缩值
     *
     * @param bitmap  B_0
     * @param options 配置
     * @return 压缩图
     */
    private static Result compressBitmapInternal(Bitmap bitmap, CompressOptions options) {
        if (bitmap == null) {
            return Result.empty();
        }

        int quality = options.getQuality();
        long maxLength = options.getMaxLength();
        double threshold = options.getThreshold();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);

        if (!compress) {
            return Result.empty();
        }

        // maxLength must be positive. With the default -1, this test and every candidate size
        // check fail, so the result is empty.
        if (bytes.size() <= maxLength) {
            return Result.success(bitmap, bytes.toByteArray());
        }

        {
            // With precision 3 the scale runs in 1000 steps, from 0.001 up to 1.0.
            final int maxPrecision = (int) Math.pow(10, options.getPrecision());

            Bitmap temp;
            int low, mid, high;
            byte[] result = EMPTY_BYTE_ARRAY;
            Bitmap resultBitmap = null;
            for (low = 1, high = maxPrecision; low <= high; ) {
                // + binds tighter than >>, so this is (low + high) / 2. With low 1 and high 1000,
                // the first mid is 500, a scale of 0.5.
                mid = low + high >> 1;

                temp = createScaledBitmap(bitmap, 1. * mid / maxPrecision);
                if (temp != null) {
                    bytes.reset();
                    compress = temp.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
                }

                // A single failed scale or compress aborts the whole search with an empty Result.
                if (temp == null || !compress) {
                    if (temp != null) {
                        temp.recycle();
                    }
                    return Result.empty();
                }

                long size = bytes.size();
                if (size < maxLength) {
                    // 小于最大字节数限制的二进制数据，可以覆盖保留
                    result = bytes.toByteArray();
                    // Each newer fitting candidate is at a larger scale, so the previous one is
                    // recycled and only the best so far is held.
                    if (resultBitmap != null) {
                        resultBitmap.recycle();
                    }
                    resultBitmap = temp;
                    // With maxLength 100000 and threshold 0.8, a size of 85000 gives 0.85, which
                    // is close enough to stop. The low += 1 keeps low above 1 on this early exit.
                    if (size * 1. / maxLength >= threshold) {
                        low += 1;
                        break;
                    }
                    // 尝试找更大尺寸
                    low = mid + 1;
                } else {
                    // 二进制数据大于最大字节数限制，降尺寸重新压缩
                    temp.recycle();
                    // The oversized candidate is freed at once and the search moves to smaller
                    // scales.
                    high = mid - 1;
                }
            }
            // low 未增加说明没有找到符合大小限制的尺寸
            if (low <= 1) {
                resultBitmap = null;
            }
            return resultBitmap == null ? Result.empty() : Result.success(resultBitmap, result);
        }
    }

    /**
     * Carries the bitmap and its bytes together. The bitmap may be the input itself, so callers
     * compare references before recycling.
     */
    private static class Result {
        private Bitmap bitmap;
        private byte[] byteArray;

        private Result(Bitmap bitmap, byte[] byteArray) {
            this.bitmap = bitmap;
            this.byteArray = byteArray;
        }

        public static Result success(Bitmap bitmap, byte[] byteArray) {
            return new Result(bitmap, byteArray);
        }

        public static Result empty() {
            // Has a null bitmap and the shared empty array, never null bytes.
            return new Result(null, EMPTY_BYTE_ARRAY);
        }
    }

    /**
     * 图片加载回调接口
     */
    public interface LoadImageCallback {
        /**
         * 回调成功
         *
         * @param path   本地图片保存路径
         * @param bitmap bitmap
         */
        void onSuccess(String path, Bitmap bitmap);

        /**
         * 回调失败
         *
         * @param error 错误对象
         */
        void onFail(Exception error);
    }

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait rather than
     * add threads.
     */
    private static final ThreadPoolExecutor EXECUTOR;

    static {
        // For example, 4 processors give a pool of 9 threads.
        int poolSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
        EXECUTOR = new ThreadPoolExecutor(
                poolSize,
                poolSize,
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );
        // Lets even core threads exit after 60 seconds idle, so an unused pool holds no threads.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }
}
