package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import host.LocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadFunctionsTest {
    private static final String STATE = "on_base_call_back_download_state_changed";
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private LocalServer server;
    private String base;
    private Activity activity;
    private byte[] pack;

    @Before
    public void setUp() throws Exception {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pack = new byte[20000];
        for (int i = 0; i < pack.length; i++) {
            pack[i] = (byte) (i * 31);
        }
        Files.write(new File(served.getRoot(), "pack.bin").toPath(), pack);
        server = new LocalServer();
        base = server.handle("/files/", LocalServer.files(served.getRoot())).start();
        GameEvents.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sizeOfARemoteFileComesFromAHeadRequest() throws Exception {
        new GetDownloadFileSizeFunction().call("{\"url\":\"" + base + "/files/pack.bin\"}", activity);
        JSONObject size = new JSONObject(GameEvents.await("on_base_call_back_on_get_download_file_size"));
        assertEquals(pack.length, size.getLong("size"));
        assertEquals(base + "/files/pack.bin", size.getString("url"));

        new GetDownloadFileSizeFunction().call("{\"url\":\"" + base + "/files/none.bin\"}", activity);
        assertEquals(-1, new JSONObject(GameEvents.await("on_base_call_back_on_get_download_file_size", 2)).getLong("size"));
    }

    @Test
    public void aDownloadedFileIsFoundByTheRemoteLength() throws Exception {
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Files.write(new File(downloads, "old.bin").toPath(), pack);
        new FindFileByUrlFileLengthFunction().call("{\"url\":\"" + base + "/files/pack.bin\",\"searchDirectory\":\"\"}", activity);
        JSONObject found = new JSONObject(GameEvents.await("on_base_call_back_check_file_by_url_file_length_result"));
        assertEquals("true", found.getString("isExist"));
        assertEquals(pack.length, found.getLong("size"));

        // unknown remote length (-1): never a match, even with an empty file around
        Files.write(new File(downloads, "empty.bin").toPath(), new byte[0]);
        new FindFileByUrlFileLengthFunction().call("{\"url\":\"" + base + "/files/none.bin\",\"searchDirectory\":\"\"}", activity);
        assertEquals("false", new JSONObject(GameEvents.await("on_base_call_back_check_file_by_url_file_length_result", 2)).getString("isExist"));
    }

    @Test
    public void downloadsWithProgressAndChecksTheMd5() throws Exception {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pack)));
        JSONObject request = new JSONObject().put("url", base + "/files/pack.bin").put("title", "pack.bin")
                .put("mode", "MODE_GALA").put("md5", md5).put("callbackInterval", 0).put("showNotification", false);
        // the emulated network is a mobile one, which needs isEnableMobile
        new StartDownloadFunction().call(request.toString(), activity);
        assertEquals("mobile network not allowed", new JSONObject(GameEvents.await(STATE)).getString("message"));
        GameEvents.clear();

        String path = (String) new StartDownloadFunction().call(request.put("isEnableMobile", true).toString(), activity);
        JSONObject done = null;
        for (int i = 1; done == null; i++) {
            JSONObject state = new JSONObject(GameEvents.await(STATE, i));
            if (!state.getString("type").endsWith("_progress")) {
                done = state;
            }
        }
        assertEquals("on_base_call_back_gala_download_success", done.getString("type"));
        assertEquals(path, done.getString("filePath"));
        assertArrayEquals(pack, Files.readAllBytes(new File(path).toPath()));
        JSONObject first = new JSONObject(GameEvents.all(STATE).get(0));
        assertEquals(pack.length, first.getLong("totalSize"));

        GameEvents.clear();
        new StartDownloadFunction().call(new JSONObject().put("url", base + "/files/pack.bin").put("title", "bad.bin")
                .put("mode", "MODE_GALA").put("md5", "00000000000000000000000000000000").put("isEnableMobile", true)
                .put("showNotification", false).toString(), activity);
        String last;
        int n = 1;
        do {
            last = GameEvents.await(STATE, n++);
        } while (last.contains("_progress"));
        JSONObject failed = new JSONObject(last);
        assertEquals("on_base_call_back_gala_download_fail", failed.getString("type"));
        assertEquals("md5 mismatch", failed.getString("message"));
        assertFalse(new File(failed.getString("filePath")).exists());

        assertEquals("", new StartDownloadFunction().call("{\"title\":\"no url\"}", activity));
    }
}
