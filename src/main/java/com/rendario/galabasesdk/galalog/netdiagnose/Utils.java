/*
 * Static helpers for the diagnosis: several ping variants that build argument lists for the system
 * ping command, a command runner, and a synchronous download that measures size and time. Every
 * ping variant funnels into runPing, which appends the host last and runs the process through
 * executeCommand, returning whatever standard output was read. pingAsync runs on a lazily created
 * shared executor.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import com.norlelor.okhttp.net.CommonOkHttpClient;
import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Utils {

    private Utils() {

    }

    /**
     * Created on first use by getExecutor with double-checked locking; volatile makes the fully
     * built pool visible to other threads.
     */
    private static volatile ExecutorService sExecutor;

    private static ExecutorService getExecutor() {
        if (sExecutor == null) {
            synchronized (Utils.class) {
                if (sExecutor == null) {
                    // With no core threads and an unbounded queue the pool never grows past one
                    // worker, so queued async pings run one at a time, and the worker exits after
                    // 60 s idle.
                    sExecutor = new ThreadPoolExecutor(0, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        return sExecutor;
    }

    public static String ping(String host, int count) {
        List<String> args = new ArrayList<>();
        args.add("-c");
        args.add(String.valueOf(count));
        return runPing(args, host);
    }

    /**
     * Quick variant: 1 s reply wait and 0.5 s spacing, with no deadline and no TTL limit.
     */
    public static String fastPing(String host, int count) {
        return ping(host, count, 1, 0, 0.5, -1);
    }

    /**
     * @param timeout       超过时间没有回应就结束，单位秒
     * @param deadlineLimit 在 deadline 时间内要发送 count 数目的包，无论路由是否有回应
     */
    public static String ping(String host, int count, double timeout, double deadlineLimit, double intervalLimit, int ttl) {
        List<String> args = new ArrayList<>();

        // Each option is added only for a positive value, so 0 or -1 leaves ping's own default;
        // ping(h, 3, 1, 0, 0.5, 5) builds ping -c 3 -W 1.0 -i 0.5 -t 5 h.
        if (count > 0) {
            args.add("-c");
            args.add(String.valueOf(count));
        }

        if (timeout > 0) {
            args.add("-W");
            args.add(String.valueOf(timeout));
        }

        if (deadlineLimit > 0) {
            args.add("-w");
            args.add(String.valueOf(deadlineLimit));
        }

        if (intervalLimit > 0) {
            args.add("-i");
            args.add(String.valueOf(intervalLimit));
        }

        if (ttl > 0) {
            args.add("-t");
            args.add(String.valueOf(ttl));
        }

        return runPing(args, host);
    }

    /**
     * @param timeout timeout in seconds
     */
    public static void pingAsync(final String host, final int count, final double timeout, final Callback<String> callback) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A null callback skips the ping entirely instead of running it with no receiver.
                if (callback != null) {
                    List<String> args = new ArrayList<>();
                    args.add("-c");
                    args.add(String.valueOf(count));
                    args.add("-W");
                    args.add(String.valueOf(timeout));
                    callback.onResult(runPing(args, host));
                }
            }
        });
    }

    public static String ping(String host, int count, int ttl) {
        List<String> args = new ArrayList<>();
        args.add("-c");
        args.add(String.valueOf(count));
        args.add("-w");
        args.add("2");
        args.add("-t");
        args.add(String.valueOf(ttl));
        return runPing(args, host);
    }

    /**
     * A blank target or one starting with a dash returns empty output without starting a process,
     * so the host is never read as a ping option.
     */
    private static String runPing(List<String> options, String host) {
        String target = String.valueOf(host).trim();
        if (target.isEmpty() || target.startsWith("-")) {
            return "";
        }
        List<String> command = new ArrayList<>(options.size() + 2);
        command.add("ping");
        command.addAll(options);
        command.add(target);
        // Passing an array runs ping directly with each argument kept whole, with no shell
        // parsing.
        return executeCommand(command.toArray(new String[0]));
    }

    private static String executeCommand(String command) {
        return executeCommand(command.trim().split("\\s+"));
    }

    private static String executeCommand(String[] command) {
        StringBuilder builder = new StringBuilder();
        Process process = null;
        BufferedReader reader = null;
        try {
            // Only standard output is read; errors are logged and whatever lines were read before
            // the failure are still returned.
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            process.waitFor();
        } catch (Exception e) {
            GalaLogManager.e(e);
        } finally {
            IoUtil.closeQuietly(reader);
            if (process != null) {
                // destroy in finally ends the process even when reading or waiting failed.
                process.destroy();
            }
        }

        return builder.toString();
    }

    /**
     * Downloads the whole body only to count its bytes, which are discarded; the measured time
     * covers both the request and the full read.
     */
    public static DownloadResult downloadSync(String url) {
        Response response = null;
        try {
            Request request = new Request.Builder().url(url).build();
            long startTime = System.currentTimeMillis();
            response = CommonOkHttpClient.execute(request);
            ResponseBody body = response.body();
            // A missing body or any code other than 200 is a failure whose message carries the
            // code.
            if (body != null && response.code() == HttpURLConnection.HTTP_OK) {
                InputStream in = body.byteStream();
                long totalSize = 0;
                int length;
                byte[] buffer = new byte[8192];
                while ((length = in.read(buffer)) != -1) {
                    totalSize += length;
                }
                return DownloadResult.success(totalSize, System.currentTimeMillis() - startTime);
            }

            return DownloadResult.failure(new RuntimeException("responseCode: " + response.code() + ", body: " + body));
        } catch (Exception e) {
            GalaLogManager.e(e);
            return DownloadResult.failure(e);
        } finally {
            // Closes the response on every path, including the early returns.
            IoUtil.closeQuietly(response);
        }
    }
}
