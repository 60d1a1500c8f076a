/*
 * Measures TCP latency to a configured host. One pooled task connects with a 10-second timeout and
 * submits a second pooled task that reads reply frames while the first writes four probes half a
 * second apart. Each probe is a 4-byte big-endian length followed by a JSON payload carrying a
 * send timestamp, and the reader turns the timestamp of each frame it reads into a delay. The
 * results become a text report; when errorOccurs ends up set the supplied TracerouteTask runs, and
 * the latch is counted down just before the report is returned through the Future.
 */
package com.rendario.galabasesdk.galalog.network;

import android.text.TextUtils;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class TcpTestClient {

    private final ExecutorService executorService;
    private final TracerouteTask traceRouteTask;
    /**
     * Counted down once per finished test, right before the report string is returned, so a
     * coordinator can wait on several clients at once.
     */
    private final CountDownLatch countDownLatch;
    private final NetworkTestManager.Params params;

    public TcpTestClient(
            ExecutorService executorService,
            TracerouteTask traceRouteTask,
            CountDownLatch countDownLatch, NetworkTestManager.Params params) {
        this.executorService = executorService;
        this.traceRouteTask = traceRouteTask;
        this.countDownLatch = countDownLatch;
        this.params = params;
    }

    /**
     * Returns at once; the Future yields the report. The executor needs a second free thread,
     * because this task blocks on the reader task it submits to the same executor.
     */
    public Future<String> start() {
        final String host = params.host;
        final int port = params.tcpPort;
        final String userId = params.userId;
        final String devId = params.devId;
        return executorService.submit(new Callable<String>() {
            @Override
            public String call() {
                boolean errorOccurs = false;
                String connectException = null;
                String ioException = null;
                Socket socket = new Socket();
                try {
                    // Ten-second connect timeout; a failure here skips all writing and reading and
                    // is reported as a connection failure.
                    socket.connect(new InetSocketAddress(host, port), 1000 * 10);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    connectException = e.toString();
                    errorOccurs = true;
                }
                Future<Response> taskResult = null;

                Response response = null;
                if (!errorOccurs) {
                    OutputStream outputStream = null;
                    try {
                        // Each read gives up after 2 s without data, so a missing reply ends the
                        // reader with a receive error instead of blocking forever.
                        socket.setSoTimeout(2000);
                        // The reader starts before the first write so replies are consumed as they
                        // arrive; it expects four frames, matching the four probes written below.
                        taskResult = executorService.submit(new HandleResponseTask(
                                socket.getInputStream(),
                                4
                        ));
                        outputStream = socket.getOutputStream();
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                        ioException = e.toString();
                        errorOccurs = true;
                    }
                    if (!errorOccurs&&outputStream!=null){
                        for (int i=0;i<4;i++){
                            long currentTime = System.currentTimeMillis();
                            int index = i+1;
                            // For i = 0 the probe carries index 1, so the four probes are numbered
                            // 1 to 4, each stamped with the time just before it is framed.
                            String content = "{\"timestamp\":"+currentTime+",\"userId\":\""+userId+"\",\"index\":"+index+",\"devId\":\""+devId+"\"}";
                            ByteBuffer buffer;
                            byte[] byteContent = content.getBytes();
                            try {
                                // Frame is the 4-byte big-endian length followed by the payload: a
                                // 58-byte JSON string becomes one 62-byte write whose first four
                                // bytes hold 58.
                                buffer = ByteBuffer.allocate(byteContent.length + 4);
                                buffer.order(ByteOrder.BIG_ENDIAN);
                                buffer.putInt(byteContent.length);
                                buffer.put(byteContent);
                                outputStream.write(buffer.array());
                                outputStream.flush();
                            }catch (Exception e){
                                GalaLogManager.e(e);
                                // A failed write marks the run failed, but the loop still goes on
                                // to the remaining probes and the pause.
                                errorOccurs = true;
                            }

                            try {
                                // Half-second gap between probes, so the four writes span about 2
                                // s.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                GalaLogManager.e(e);
                            }
                        }

                    }

                    if (taskResult != null) {
                        try {
                            // Blocks until the reader has read four frames or stopped early; the
                            // reader's flag then replaces the local one.
                            response = taskResult.get();
                            errorOccurs = response.errorOccurs;
                        } catch (Exception e) {
                            GalaLogManager.e(e);
                            errorOccurs = true;
                        }
                    }
                }

                // Placeholder with every slot unknown, so the report still prints four timeout
                // rows when no reading took place.
                if (response==null){
                    response = new Response(4);
                }
                StringBuilder sbResult = new StringBuilder();
                sbResult.append("TCP: ").append(errorOccurs?"FAILED":"SUCCESS").append("\n")
                        .append("目标地址：").append(host).append("\n")
                        .append("目标端口：").append(port).append("\n");
                if (connectException == null) {
                    sbResult.append("连接成功").append("\n");
                } else {
                    sbResult.append("连接失败：").append(connectException).append("\n");
                }
                if (ioException != null) {
                    sbResult.append("获取输入输出流失败：").append(ioException).append("\n");
                }
                // Appends the numbered per-probe rows and any reader error from Response.toString.
                sbResult.append(response).append("\n");

                IoUtil.closeQuietly(socket);

                // Traceroute runs synchronously on this pool thread, so the Future completes, and
                // the latch is counted down, only after the trace finishes.
                if (errorOccurs) {
                    traceRouteTask.run();
                }

                countDownLatch.countDown();
                return sbResult.toString();
            }
        });
    }

    /**
     * Reads up to count frames from the socket, recording for each the difference between its
     * arrival time and its timestamp field; the first short read, length mismatch or exception
     * stops reading and sets the error.
     */
    private static class HandleResponseTask implements Callable<Response> {

        private final InputStream inputStream;
        private final int count;

        public HandleResponseTask(InputStream inputStream, int count) {
            this.inputStream = inputStream;
            this.count = count;
        }

        @Override
        public Response call() {
            Response response = new Response(count);
            int index = 0;
            long[] costs = response.getCosts();
            byte[] lenBuffer = new byte[4];
            InputStream inputStream = this.inputStream;
            while (index < count){
                int len;
                byte[] content;
                try {
                    // readFully returns -1 when the stream ends before any byte, so a closed
                    // connection is reported as len = -1.
                    len = readFully(inputStream, lenBuffer);
                    if (len!=4){
                        response.errorMessage = "内容长度读取异常：len = "+len;
                        response.errorOccurs = true;
                        break;
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(lenBuffer);
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    // Payload length from the big-endian header; header bytes 00 00 00 3A give 58.
                    int dataLen = buffer.getInt();
                    content = new byte[dataLen];
                    // The whole payload must arrive before the stream ends, or the frame is rejected.
                    if (readFully(inputStream, content)!=dataLen){
                        response.errorMessage = "内容实际长度不等于内容长度";
                        response.errorOccurs = true;
                        break;
                    }
                    long currentTime = System.currentTimeMillis();
                    String jsonStr = new String(content);
                    JSONObject jsonContent = new JSONObject(jsonStr);
                    long sendTime = jsonContent.optLong("timestamp");
                    // Delay is read time minus the frame's timestamp: a frame stamped 1000 and
                    // read at 1045 gives 45 ms. A missing timestamp makes optLong return 0.
                    costs[index] = currentTime-sendTime;
                    index++;
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    response.errorMessage = "接收异常："+e;
                    response.errorOccurs = true;
                    break;
                }
            }
            return response;
        }

        /**
         * Loops over read because one call may return fewer bytes than asked. Returns buf.length
         * when the buffer fills, a smaller count if the stream ended midway, or -1 if it ended
         * before any byte.
         */
        private static int readFully(InputStream in, byte[] buf) throws IOException {
            int total = 0;
            while (total < buf.length) {
                int n = in.read(buf, total, buf.length - total);
                if (n < 0) {
                    return total == 0 ? -1 : total;
                }
                total += n;
            }
            return total;
        }
    }

    /**
     * One delay slot per expected reply, -1 meaning no delay was measured, plus the message of the
     * error that stopped the reader.
     */
    private static class Response {

        private static final int COST_UNKNOWN = -1;
        private final long[] costs;
        String errorMessage;
        int maxCount;
        boolean errorOccurs;

        public Response(int maxCount) {
            this.maxCount = maxCount;
            costs = new long[maxCount];
            Arrays.fill(costs, COST_UNKNOWN);
        }

        public long[] getCosts() {
            return costs;
        }

        /**
         * Prints one numbered row per slot, for example "1 time=45ms" or "3 time=timeout", then
         * the error message when one is set.
         */
        @Override
        public String toString() {
            long[] costs = this.costs;
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (long cost : costs) {
                if (index >= maxCount) {
                    break;
                }
                sb.append(++index).append(" time=");
                if (cost == COST_UNKNOWN) {
                    sb.append("timeout");
                } else {
                    sb.append(cost).append("ms");
                }
                sb.append('\n');
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                sb.append(errorMessage).append('\n');
            }
            return sb.toString();
        }

    }
}
