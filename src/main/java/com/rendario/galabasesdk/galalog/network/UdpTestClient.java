/*
 * Measures UDP latency to a configured host. A pooled task opens a datagram socket, submits a
 * second pooled task that receives replies on the same socket, and sends four datagrams half a
 * second apart. Each datagram holds a 4-byte big-endian length and a JSON payload with a send
 * timestamp and a 1-based index; the receiver files each reply's delay under that index, so
 * replies may arrive out of order. The report lists the four slots, and when errorOccurs ends up
 * set the supplied TracerouteTask runs before the latch is counted down and the report returned.
 */
package com.rendario.galabasesdk.galalog.network;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class UdpTestClient {

    private final ExecutorService executorService;
    private final TracerouteTask tracerouteTask;
    private final CountDownLatch countDownLatch;
    private final NetworkTestManager.Params params;

    public UdpTestClient(
            ExecutorService executorService,
            TracerouteTask tracerouteTask,
            CountDownLatch countDownLatch, NetworkTestManager.Params params) {
        this.executorService = executorService;
        this.tracerouteTask = tracerouteTask;
        this.countDownLatch = countDownLatch;
        this.params = params;
    }

    /**
     * As with the TCP client, the executor needs a second free thread, since this task waits on
     * the receiver it submits to the same executor.
     */
    public Future<String> start() {
        final String host = params.host;
        final int port = params.udpPort;
        final String userId = params.userId;
        final String devId = params.devId;
        return executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                boolean errorOccurs = false;
                InetAddress destination = null;
                String initException = null;
                Future<Response> response = null;
                HandleResponseTask handleResponseTask;
                DatagramSocket datagramSocket = null;
                try {
                    datagramSocket = new DatagramSocket();
                    // Receives time out after 2 s, so a lost datagram costs the receiver one
                    // attempt rather than blocking it forever.
                    datagramSocket.setSoTimeout(2000);
                    // A host name that cannot be resolved also lands in the catch below and skips
                    // all sending.
                    destination = InetAddress.getByName(host);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    errorOccurs = true;
                    initException = e.toString();
                }
                if (!errorOccurs){
                    // The receiver starts before the first send so early replies are not missed;
                    // it makes exactly four receive attempts.
                    handleResponseTask = new HandleResponseTask(datagramSocket,4);
                    response = executorService.submit(handleResponseTask);
                    for (int index=0;index<4;index++){
                        long currentTime = System.currentTimeMillis();
                        // cost holds the 1-based index written into the payload; the receiver maps
                        // index 1 to slot 0.
                        int cost = index+1;
                        String content = "{\"timestamp\":"+currentTime+",\"userId\":\""+userId+"\",\"index\":"+cost+",\"devId\":\""+devId+"\"}";
                        byte[] byteContent = content.getBytes();
                        ByteBuffer buffer;
                        byte[] bufferArray;
                        DatagramPacket sendPacket;
                        try {
                            // Same framing as the TCP probes, length header then payload, sent as
                            // a single datagram.
                            buffer = ByteBuffer.allocate(byteContent.length + 4);
                            buffer.order(ByteOrder.BIG_ENDIAN);
                            buffer.putInt(byteContent.length);
                            buffer.put(byteContent);
                            bufferArray = buffer.array();
                            sendPacket = new DatagramPacket(
                                    bufferArray,
                                    bufferArray.length,
                                    destination,
                                    port
                            );
                            datagramSocket.send(sendPacket);
                        } catch (IOException e) {
                            GalaLogManager.e(e);
                            // A send failure marks the run failed, and the receiver's result is
                            // then never collected, leaving the placeholder below.
                            errorOccurs = true;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            GalaLogManager.e(e);
                        }
                    }
                }
                Response responseValue = null;
                if (!errorOccurs){
                    try {
                        // Waits for all four receive attempts; with the 2 s timeout on each, this
                        // is bounded by about 8 s.
                        responseValue = response.get();
                        errorOccurs = responseValue.errorOccurs;
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                        errorOccurs = true;
                    }
                }
                // Placeholder so the report still shows four timeout rows when no result was
                // collected.
                if (responseValue==null){
                    responseValue = new Response(4);
                }
                StringBuilder sbResult = new StringBuilder();
                sbResult.append("UDP: ").append(errorOccurs?"FAILED":"SUCCESS").append("\n")
                .append("目标地址：").append(host).append("\n")
                .append("目标端口：").append(port).append("\n");
                if (initException!=null){
                    sbResult.append("初始化异常：").append(initException).append("\n");
                }
                sbResult.append(responseValue).append("\n");
                IoUtil.closeQuietly(datagramSocket);
                if (errorOccurs){
                    tracerouteTask.run();
                }
                countDownLatch.countDown();
                return sbResult.toString();
            }
        });
    }

    /**
     * Makes count receive attempts on the shared socket. A timeout or other exception on one
     * attempt is recorded and the loop continues, while a length mismatch or missing field stops
     * it.
     */
    private static class HandleResponseTask implements Callable<Response>{

        private final DatagramSocket datagramSocket;
        private final int count;

        public HandleResponseTask(
                DatagramSocket datagramSocket,
                int count
        ) {
            this.datagramSocket = datagramSocket;
            this.count = count;
        }

        @Override
        public Response call() {
            int count = this.count;
            Response response = new Response(count);
            long[] costs = response.getCosts();
            String[] errorMessages = response.getErrorMessages();
            DatagramSocket datagramSocket = this.datagramSocket;
            for (int index=0;index<count;index++){
                DatagramPacket packet;
                byte[] buffer;
                long currentTime;
                int realCount = -1;
                try {
                    // 1024-byte buffer: a longer datagram is truncated to 1024 bytes, so its
                    // header exceeds what was received and the length check below rejects it.
                    buffer = new byte[1024];
                    packet = new DatagramPacket(buffer,buffer.length);
                    datagramSocket.receive(packet);
                    currentTime = System.currentTimeMillis();
                    // getData returns the whole 1024-byte buffer. The 4-byte header decides how
                    // many payload bytes are taken, limited to what the packet actually carries.
                    ByteBuffer lengthBuffer = ByteBuffer.wrap(packet.getData());
                    lengthBuffer.order(ByteOrder.BIG_ENDIAN);
                    int len = lengthBuffer.getInt();
                    // Example: header 58 in a 62-byte datagram copies bytes 4 to 61, matching 58;
                    // in a 40-byte datagram only 36 bytes are copied and the check fails.
                    byte[] content = Arrays.copyOfRange(packet.getData(),4,Math.min(len+4,packet.getLength()));
                    if (len!=content.length){
                        errorMessages[index] = "内容实际长度不等于内容长度";
                        response.errorOccurs = true;
                        break;
                    }
                    String stringContent = new String(content, StandardCharsets.UTF_8);
                    JSONObject jsonContent = new JSONObject(stringContent);
                    long sendTime = jsonContent.optLong("timestamp",-1);
                    // A missing index defaults to 0, which the decrement turns into -1 for the
                    // check below to reject; index 3 maps to slot 2.
                    realCount = jsonContent.optInt("index",0);
                    realCount--;
                    // -1 is the default passed to optLong, so a missing timestamp is also reported
                    // as a read error.
                    if (sendTime==-1||realCount==-1){
                        errorMessages[index] = "内容读取异常：content = "+stringContent;
                        response.errorOccurs = true;
                        break;
                    }
                    long cost = currentTime-sendTime;
                    // Indices outside 1..count are accepted but not stored, so they leave every
                    // slot unchanged.
                    if (realCount>=0&&realCount<count){
                        costs[realCount] = cost;
                    }
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    if (realCount>=0&&realCount<count){
                        realCount--;
                        errorMessages[realCount] = "接收异常："+e;
                    }else {
                        // Exceptions before the index is parsed, such as a receive timeout, file
                        // the message under the attempt number.
                        errorMessages[index] = "接收异常："+e;
                    }
                    response.errorOccurs = true;
                }
            }
            return response;
        }
    }

    /**
     * Per-slot delays, -1 meaning none, and per-slot error messages, both indexed by probe index
     * minus one.
     */
    private static class Response{

        private static final int COST_UNKNOWN = -1;
        private final long[] costs;
        private final String[] errorMessages;
        int maxCount;
        boolean errorOccurs;

        public Response(int maxCount) {
            this.maxCount = maxCount;
            costs = new long[maxCount];
            Arrays.fill(costs,COST_UNKNOWN);
            errorMessages = new String[maxCount];
        }

        public long[] getCosts() {
            return costs;
        }

        public String[] getErrorMessages() {
            return errorMessages;
        }

        /**
         * Rows like "2 time=timeout" followed by that slot's message; a message is shown only for
         * slots without a measured delay.
         */
        @Override
        public String toString() {
            long[] costs = this.costs;
            String[] errorMessages = this.errorMessages;
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (long cost : costs){
                if (index>=maxCount){
                    break;
                }
                String errorMessage = errorMessages[index];
                sb.append(++index).append(" time=");
                if (cost==COST_UNKNOWN){
                    sb.append("timeout");
                    if (errorMessage!=null){
                        sb.append(", ").append(errorMessage);
                    }
                }else {
                    sb.append(cost).append("ms");
                }
                sb.append('\n');
            }
            return sb.toString();
        }
    }
}
