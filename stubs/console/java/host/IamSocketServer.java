// Stand-in for the publisher's in-app message socket server (a Centrifugo websocket; test scope). okhttp's
// MockWebServer serves the websocket upgrade at /connection/websocket; the client's commands are read and the
// replies written with centrifuge-java's own protocol classes (length-delimited protobuf, "centrifuge-protobuf").
// It accepts a connection whose token the discovery issued (else it closes it: 3500 "invalid token"), takes a
// subscription to a channel of that token's user ("user:<game>:<user>", "role:<game>:<user>:...", else error 103),
// publishes on the user's "user:" channel the messages the host put there for that user (each once), and takes the
// client's "ack" RPC (kept in acks). The SDK reaches it through the discovery's answer (PublisherServer names
// the URL of the system property vgsdk.iam.socket.url, which the host sets to url()).
package host;

import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import io.github.centrifugal.centrifuge.internal.protocol.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class IamSocketServer {
    /** The data of each "ack" RPC received, in order. */
    public final List<String> acks = new CopyOnWriteArrayList<>();
    private final Map<String, List<JsonObject>> waiting = new ConcurrentHashMap<>(); // user id → messages to publish
    private final Function<String, String> userOfToken;
    private final MockWebServer server = new MockWebServer();

    /** userOfToken: the user a connection token was issued to, null for a token never issued. */
    public IamSocketServer(Function<String, String> userOfToken) {
        this.userOfToken = userOfToken;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "/connection/websocket".equals(request.getPath())
                        ? new MockResponse().withWebSocketUpgrade(new Connection()) : new MockResponse().setResponseCode(404);
            }
        });
    }

    /** Starts it on a loopback port; returns its base URL (ws://...). */
    public String start() throws IOException {
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        return "ws://" + server.getHostName() + ":" + server.getPort();
    }

    /** An in-app message for the user, published on the user's channel when the user subscribes to it. */
    public void put(String userId, String msgId, String title, String content, String deepLink) {
        JsonObject model = new JsonObject();
        model.addProperty("msgId", msgId);
        model.addProperty("title", title);
        model.addProperty("content", content);
        model.addProperty("deepLink", deepLink);
        waiting.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(model);
    }

    private class Connection extends WebSocketListener {
        private String user;

        @Override
        public void onMessage(WebSocket ws, okio.ByteString bytes) {
            try (InputStream in = new ByteArrayInputStream(bytes.toByteArray())) {
                while (in.available() > 0) {
                    command(ws, Protocol.Command.parseDelimitedFrom(in));
                }
            } catch (IOException e) {
                ws.close(3000, "bad command");
            }
        }

        private void command(WebSocket ws, Protocol.Command c) {
            Protocol.Reply.Builder reply = Protocol.Reply.newBuilder().setId(c.getId());
            if (c.hasConnect()) {
                user = userOfToken.apply(c.getConnect().getToken());
                System.out.println("[iam socket] connect " + (user == null ? "refused: invalid token" : user));
                if (user == null) {
                    ws.close(3500, "invalid token");
                    return;
                }
                send(ws, reply.setConnect(Protocol.ConnectResult.newBuilder().setClient(UUID.randomUUID().toString())
                        .setVersion("stand-in")).build());
            } else if (c.hasSubscribe()) {
                String channel = c.getSubscribe().getChannel();
                String[] parts = channel.split(":");
                boolean own = user != null && parts.length >= 3 && parts[2].equals(user);
                System.out.println("[iam socket] subscribe " + channel + (own ? "" : " refused: permission denied"));
                if (!own) {
                    send(ws, reply.setError(Protocol.Error.newBuilder().setCode(103).setMessage("permission denied")).build());
                    return;
                }
                send(ws, reply.setSubscribe(Protocol.SubscribeResult.newBuilder()).build());
                List<JsonObject> messages = channel.startsWith("user:") ? waiting.remove(user) : null;
                for (JsonObject model : messages == null ? List.<JsonObject>of() : messages) {
                    JsonObject data = new JsonObject();
                    long now = System.currentTimeMillis() / 1000;
                    data.addProperty("code", 1001);
                    data.add("model", model);
                    data.addProperty("startSec", now);
                    data.addProperty("durationSec", 3600);
                    System.out.println("[iam socket] publish " + channel + " " + data);
                    send(ws, Protocol.Reply.newBuilder().setPush(Protocol.Push.newBuilder().setChannel(channel)
                            .setPub(Protocol.Publication.newBuilder().setData(ByteString.copyFromUtf8(data.toString())))).build());
                }
            } else if (c.hasRpc() && c.getRpc().getMethod().equals("ack")) {
                String data = c.getRpc().getData().toString(StandardCharsets.UTF_8);
                acks.add(data);
                System.out.println("[iam socket] ack " + data);
                send(ws, reply.setRpc(Protocol.RPCResult.newBuilder().setData(ByteString.copyFromUtf8("{\"ok\":true}"))).build());
            } else if (c.hasUnsubscribe()) {
                send(ws, reply.setUnsubscribe(Protocol.UnsubscribeResult.newBuilder()).build());
            } else {
                send(ws, reply.setError(Protocol.Error.newBuilder().setCode(104).setMessage("method not found")).build());
            }
        }

        private void send(WebSocket ws, Protocol.Reply reply) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                reply.writeDelimitedTo(out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ws.send(okio.ByteString.of(out.toByteArray()));
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            System.out.println("[iam socket] connection ended: " + t);
        }
    }
}
