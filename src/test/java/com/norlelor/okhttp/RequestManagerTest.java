/*
 * Robolectric tests of RequestManager against a local HTTP server. The first test posts bytes to
 * an echo handler, so each request body comes back as the reply that Reply.parseFrom reads, and
 * each callback outcome is stored as a string in answers. The second downloads served files into
 * the app's cache and records listener events, then runs a background download through a locally
 * bound DownloadService. Each request waits for the previous outcome, so list positions match the
 * order of calls.
 */
package com.norlelor.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.norlelor.okhttp.net.DownloadService;
import com.norlelor.okhttp.net.OkHttpException;
import com.norlelor.okhttp.net.ResponseCallback;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import host.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestManagerTest {

    /** A reply message: its bytes are the decimal ret. */
    public static class Reply {
        private final int ret;

        private Reply(int ret) {
            this.ret = ret;
        }

        /**
         * Body "5" gives ret 5; trim drops surrounding whitespace before Integer.parseInt, which
         * throws on anything that is not a number.
         */
        public static Reply parseFrom(byte[] data) {
            return new Reply(Integer.parseInt(new String(data).trim()));
        }

        public int getRet() {
            return ret;
        }
    }

    /**
     * A copy-on-write list, so callbacks added from another thread are safe to read from the test
     * thread.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    private final ResponseCallback<Reply> callback = new ResponseCallback<Reply>() {
        @Override
        public void onSuccess(Reply reply) {
            answers.add("ok " + reply.getRet());
        }

        @Override
        public void onFailure(OkHttpException e) {
            // Stored as code then message, so the test expects a ret 5 reply to read "fail 5 5".
            answers.add("fail " + e.getEcode() + " " + e.getEmsg());
        }
    };

    /**
     * Polls up to 200 times with 20 ms sleeps, about 4 seconds, idling the main looper on each
     * pass so posted callbacks run. It then asserts exactly count answers and prints the list on a
     * mismatch.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && answers.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(answers.toString(), count, answers.size());
    }

    @Test
    public void protobufRepliesPassOnRetZeroFailOtherwiseAndRepeatsWithinHalfASecondAreRefused() throws Exception {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        // Echoes the request body with status 200, so each post's body becomes its own reply.
        String base = new LocalServer().handle("/pb/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }).start();

        RequestManager.postRequest(base + "/pb/a", "0".getBytes(), callback, Reply.class);
        await(1);
        RequestManager.postRequest(base + "/pb/b", "5".getBytes(), callback, Reply.class);
        await(2);
        // Repeats /pb/b right after the previous call. The test expects code 9999 here even though
        // body 0 alone would pass.
        RequestManager.postRequest(base + "/pb/b", "0".getBytes(), callback, Reply.class);
        await(3);
        assertEquals("ok 0", answers.get(0));
        assertEquals("fail 5 5", answers.get(1));
        // Only the code is checked, because the refusal's message text is not fixed by the test.
        assertTrue(answers.get(2), answers.get(2).startsWith("fail 9999 "));
    }

    @Test
    public void downloadSavesTheFileAndAnErrorStatusIsAFailedDownload() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "data.bin").toPath(), "payload".getBytes());
        String base = new LocalServer().handle("/files/", LocalServer.files(served)).start();
        // The dl folder is one missing level under the cache dir.
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/data.bin");

        List<String> events = new CopyOnWriteArrayList<>();
        RequestManager.OnDownloadListener listener = new RequestManager.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloading(int pro) {
            }

            @Override
            public void onDownloadSuccess(File file) {
                events.add("success");
            }

            @Override
            public void onDownloadFailed() {
                events.add("failed");
            }
        };
        // The file server has no missing.bin, so it answers with an error status.
        RequestManager.downloadRequest(base + "/files/missing.bin", target, listener);
        // Unlike await, this loop only sleeps and never idles the main looper.
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("failed", events.get(0));
        // readAllBytes would throw if target were absent, so a file must exist at this path after
        // the failed download, but it may not hold the error page's 404 text.
        assertFalse(new String(Files.readAllBytes(target.toPath())).contains("404"));

        RequestManager.downloadRequest(base + "/files/data.bin", target, listener);
        for (int i = 0; i < 200 && events.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals("success", events.get(1));
        // The same target path now holds exactly the served bytes.
        assertTrue(new String(Files.readAllBytes(target.toPath())).equals("payload"));

        // mkdir makes only the last missing folder, so a file two folders down cannot be opened
        Files.write(new File(served, "more.bin").toPath(), "more".getBytes());
        RequestManager.downloadRequest(base + "/files/more.bin",
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "a/b/more.bin"), listener);
        for (int i = 0; i < 200 && events.size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals("[failed, success, failed]", events.toString());

        // in the background the download service fetches it, and the binding is let go once it has started
        Application app = RuntimeEnvironment.getApplication();
        // A bind to DownloadService is answered with the binder of a service built by Robolectric,
        // so the bind completes in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        Files.write(new File(served, "background.bin").toPath(), "background".getBytes());
        File background = new File(app.getCacheDir(), "dl/background.bin");
        RequestManager.backgroundDownloadRequest(base + "/files/background.bin", background, app);
        // Idling runs the queued bind callbacks before the connection list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // "background" is 10 bytes, so the loop waits until the whole file is written.
        for (int i = 0; i < 200 && background.length() < 10; i++) {
            Thread.sleep(20);
        }
        assertEquals("background", new String(Files.readAllBytes(background.toPath())));
    }
}
