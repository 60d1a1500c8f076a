/*
 * Drives the SDK's file functions through call(), as the game would, and checks both the direct
 * return values and the events sent back, read with await() and all(). Each test starts a fresh
 * LocalServer that serves the temporary folder under /files/ and stores uploads from /oss/upload
 * in its oss subfolder. A 20000-byte pack written there is the reference content for downloads,
 * size queries and MD5 checks. Events are counted per name within a test, so the count passed to
 * await has to follow the order of the calls.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import host.LocalServer;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileFunctionsTest extends FunctionTestBase {
    /**
     * Shared event name for download and MD5-search reports; the kind of report is carried in the
     * JSON type field, which lastState() inspects.
     */
    private static final String STATE = "on_base_call_back_download_state_changed";
    /**
     * JUnit creates this root before setUp and deletes it after each test, so served and uploaded
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private LocalServer server;
    private String base;
    private File downloads;
    /**
     * setUp fills each byte with i * 31 truncated to a byte, so index 9 gives 279, stored as 23;
     * the repeating pattern makes a shifted or truncated transfer fail assertArrayEquals.
     */
    private final byte[] pack = new byte[20000];

    @Before
    public void setUp() throws Exception {
        // The tests treat this app-specific Downloads folder as the default search place when
        // searchDirectory is empty, and as the folder where system-mode downloads land.
        downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        for (int i = 0; i < pack.length; i++) {
            pack[i] = (byte) (i * 31);
        }
        Files.write(new File(served.getRoot(), "pack.bin").toPath(), pack);
        // Handlers are registered before start(), which answers the base URL that the tests join
        // with /files/ paths and put in the logSystemServer property.
        server = new LocalServer().handle("/files/", LocalServer.files(served.getRoot()))
                .handle("/oss/upload", LocalServer.ossUpload(served.newFolder("oss")));
        base = server.start();
    }

    @After
    public void tearDown() {
        // Clearing the property set by the upload test keeps other tests from sending uploads to a
        // server that is already stopped.
        server.stop();
        System.clearProperty("logSystemServer");
    }

    /**
     * Missing parent folders are created first, because callers pass nested paths such as
     * search/deep.
     */
    private static File write(File dir, String name, byte[] content) throws Exception {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), content).toFile();
    }

    private static String md5(byte[] content) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros, so a digest that
        // starts with a zero byte still gives 32 lower-case hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    @Test
    public void deletesTheListedFilesOrTheWholeDirectory() throws Exception {
        File a = write(downloads, "a.bin", pack);
        File keep = write(downloads, "keep.bin", pack);
        // The names are comma-separated and resolved in Downloads; neither the space before
        // "missing" nor the absent file makes the call answer false, and the unlisted keep.bin
        // survives.
        assertEquals("true", call(FUNCTION_DELETE_DIRECTORY_OR_FILE, "{\"fileList\":\"a.bin, missing\"}"));
        assertFalse(a.exists());
        assertTrue(keep.exists());
        File dir = new File(activity.getCacheDir(), "old");
        write(new File(dir, "sub"), "x.txt", pack);
        // A directory path removes the folder together with its nested subfolder, and data that
        // isn't JSON answers "false" instead of throwing.
        assertEquals("true", call(FUNCTION_DELETE_DIRECTORY_OR_FILE, "{\"directory\":\"" + dir + "\"}"));
        assertFalse(dir.exists());
        assertEquals("false", call(FUNCTION_DELETE_DIRECTORY_OR_FILE, "not json"));
    }

    @Test
    public void copiesAnAssetAndReportsAMissingOneOnlyAsFailed() throws Exception {
        File target = new File(activity.getCacheDir(), "game_config.properties");
        call(FUNCTION_COPY_FILE_2_PATH, "{\"sourcePath\":\"game_config.properties\",\"targetPath\":\"" + target + "\"}");
        // Each copy sends two events under this name, so the first copy's final state is event 2;
        // the source is read from the app's assets.
        assertEquals("{\"copyState\":\"success\"}", await("gala_base_copy_file_2_path_state", 2));
        assertTrue(new String(Files.readAllBytes(target.toPath()), "UTF-8").contains("gameType="));

        call(FUNCTION_COPY_FILE_2_PATH, "{\"sourcePath\":\"no/such.txt\",\"targetPath\":\"" + target + "\"}");
        assertEquals("{\"copyState\":\"fail\"}", await("gala_base_copy_file_2_path_state", 4));
        // The pause gives any late extra event time to arrive, so a count of exactly four proves
        // the failed copy sent its two events and no more.
        Thread.sleep(200);
        assertEquals(4, all("gala_base_copy_file_2_path_state").size());
        // Without targetPath the copy fails too, and only one more event, the fifth, is awaited
        // for it.
        call(FUNCTION_COPY_FILE_2_PATH, "{\"sourcePath\":\"x\"}");
        assertEquals("{\"copyState\":\"fail\"}", await("gala_base_copy_file_2_path_state", 5));
    }

    @Test
    public void findsAFileByItsMd5() throws Exception {
        File f = write(new File(activity.getCacheDir(), "search/deep"), "pack.zip", pack);
        // The target MD5 is given in upper case for a file two folders down, so the expected match
        // shows the search is recursive and ignores letter case.
        call(FUNCTION_FIND_FILE_BY_MD5, new JSONObject().put("targetMd5", md5(pack).toUpperCase())
                .put("searchDirectory", new File(activity.getCacheDir(), "search").getPath()).toString());
        JSONObject found = new JSONObject(await(STATE));
        assertEquals("on_base_call_back_gala_download_check_md5", found.getString("type"));
        assertEquals(f.getAbsolutePath(), found.getString("filePath"));
        // nothing in the default folder (Downloads): an empty path
        call(FUNCTION_FIND_FILE_BY_MD5, new JSONObject().put("targetMd5", md5(pack)).put("searchDirectory", "").toString());
        // The second search still sends a report, event 2 on the shared name, with an empty path
        // instead of no event at all.
        assertEquals("", new JSONObject(await(STATE, 2)).getString("filePath"));
    }

    @Test
    public void sizesComeFromTheServer() throws Exception {
        // Free space comes back at once as a bare digit string, while the size of a missing file
        // answers an empty string, not zero.
        String mb = (String) call(FUNCTION_FILE_INFORMATION, "{\"type\":\"GET_AVAILABLE_SPACE_SIZE\",\"data\":\"" + activity.getFilesDir() + "\"}");
        assertTrue(mb, mb.matches("\\d+"));
        assertEquals("", call(FUNCTION_FILE_INFORMATION, "{\"type\":\"GET_FILE_SIZE\",\"data\":\"no/such\"}"));

        // The remote size arrives by event: 20000 for the served file and -1 when the server has
        // no such file.
        call(FUNCTION_GET_DOWNLOAD_FILE_SIZE, "{\"url\":\"" + base + "/files/pack.bin\"}");
        assertEquals(pack.length, new JSONObject(await("on_base_call_back_on_get_download_file_size")).getLong("size"));
        call(FUNCTION_GET_DOWNLOAD_FILE_SIZE, "{\"url\":\"" + base + "/files/none.bin\"}");
        assertEquals(-1, new JSONObject(await("on_base_call_back_on_get_download_file_size", 2)).getLong("size"));

        write(downloads, "old.bin", pack);
        // old.bin in Downloads has the same 20000-byte length as the remote file, which is enough
        // for isExist to be the string "true".
        call(FUNCTION_FIND_FILE_BY_URL_LENGTH, "{\"url\":\"" + base + "/files/pack.bin\",\"searchDirectory\":\"\"}");
        assertEquals("true", new JSONObject(await("on_base_call_back_check_file_by_url_file_length_result")).getString("isExist"));
        // an unknown remote length never matches, even an empty file
        write(downloads, "empty.bin", new byte[0]);
        call(FUNCTION_FIND_FILE_BY_URL_LENGTH, "{\"url\":\"" + base + "/files/none.bin\",\"searchDirectory\":\"\"}");
        assertEquals("false", new JSONObject(await("on_base_call_back_check_file_by_url_file_length_result", 2)).getString("isExist"));
    }

    /**
     * Walks the STATE events from the first and returns the first one whose type doesn't end in
     * _progress; each await blocks up to 5 s, so a download that never finishes fails there. It
     * always counts from 1, which is why the test calls startGame() to clear the recorded events
     * between downloads.
     */
    private JSONObject lastState() throws Exception {
        for (int i = 1; ; i++) {
            JSONObject state = new JSONObject(await(STATE, i));
            if (!state.getString("type").endsWith("_progress")) {
                return state;
            }
        }
    }

    @Test
    public void downloadsWithProgressAndChecksTheMd5() throws Exception {
        JSONObject request = new JSONObject().put("url", base + "/files/pack.bin").put("title", "pack.bin")
                .put("mode", "MODE_GALA").put("md5", md5(pack)).put("callbackInterval", 0).put("showNotification", false);
        // the emulated network is a mobile one, which needs isEnableMobile
        call(FUNCTION_START_DOWNLOAD, request.toString());
        // Without isEnableMobile the download ends at once with an error state.
        assertEquals("mobile network not allowed", lastState().getString("message"));
        startGame();

        // The synchronous result is the local target path; the final state must name the same
        // path, and the file must hold exactly the served bytes.
        String path = (String) call(FUNCTION_START_DOWNLOAD, request.put("isEnableMobile", true).toString());
        JSONObject done = lastState();
        assertEquals("on_base_call_back_gala_download_success", done.getString("type"));
        assertEquals(path, done.getString("filePath"));
        assertArrayEquals(pack, Files.readAllBytes(new File(path).toPath()));
        // The very first STATE event already carries the full 20000-byte total.
        assertEquals(pack.length, new JSONObject(all(STATE).get(0)).getLong("totalSize"));
        startGame();

        // The expected MD5 is that of one zero byte, which can't match the pack; the failed
        // download's file must be removed, not left behind.
        call(FUNCTION_START_DOWNLOAD, request.put("title", "bad.bin").put("md5", md5(new byte[1])).toString());
        JSONObject failed = lastState();
        assertEquals("md5 mismatch", failed.getString("message"));
        assertFalse(new File(failed.getString("filePath")).exists());
        assertEquals("", call(FUNCTION_START_DOWNLOAD, "{\"title\":\"no url\"}"));
    }

    @Test
    public void systemModeLeavesTheTransferToTheDownloadManager() throws Exception {
        ShadowDownloadManager system = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        File earlier = write(downloads, "sys.bin", new byte[1]);
        // Without mode MODE_GALA the transfer goes to the system DownloadManager, observed here
        // through Robolectric's shadow.
        String path = (String) call(FUNCTION_START_DOWNLOAD, new JSONObject().put("url", base + "/files/pack.bin")
                .put("title", "sys.bin").put("md5", md5(pack)).put("callbackInterval", 100).toString());
        DownloadManager.Request enqueued = null;
        // The request may appear only after call() returns, so the loop polls up to 500 times at
        // 10 ms, checking both id 0 and id 1.
        for (int i = 0; i < 500 && enqueued == null; i++) {
            Thread.sleep(10);
            enqueued = system.getRequest(0) != null ? system.getRequest(0) : system.getRequest(1);
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        assertEquals(Uri.fromFile(new File(path)), request.getDestination());
        // isEnableMobile isn't set, so the request must not be allowed over metered networks.
        assertFalse(request.getAllowedOverMetered());
        assertFalse(earlier.exists());  // an earlier download's file makes way for the new one
        // With 100 of 20000 bytes fed through the shadow and callbackInterval 100, the first
        // progress report must say 0.
        request.setTotalSize(pack.length);
        request.setBytesSoFar(100);
        assertEquals(0, new JSONObject(await(STATE)).getInt("progress"));
        // The full pack is written at the destination before success is signalled, so the MD5
        // check on success sees the expected content.
        write(downloads, "sys.bin", pack);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("on_base_call_back_gala_download_success", lastState().getString("type"));
    }

    @Test
    public void aFailedSystemDownloadIsReported() throws Exception {
        ShadowDownloadManager system = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // No title and a missing remote file; only request id 0 is polled here.
        call(FUNCTION_START_DOWNLOAD, new JSONObject().put("url", base + "/files/none.bin").put("callbackInterval", 100).toString());
        for (int i = 0; i < 500 && system.getRequest(0) == null; i++) {
            Thread.sleep(10);
        }
        // Forcing STATUS_FAILED on the enqueued request must end the download with this failure
        // message.
        shadowOf(system.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("system download failed", lastState().getString("message"));
    }

    @Test
    public void uploadsAGameFileToTheOssServer() throws Exception {
        // The upload server address is read from this property, which tearDown clears.
        System.setProperty("logSystemServer", base);
        File log = write(served.getRoot(), "match.log", pack);
        // The upload answers an empty string at once and reports the outcome by event; the server
        // stores the body under oss/ with the file's own name.
        assertEquals("", call(FUNCTION_UPLOAD_ANY_FILE, new JSONObject().put("accountId", "7").put("token", "t")
                .put("filePath", log.getPath()).toString()));
        assertEquals("", await("gala_base_on_upload_file_succ"));
        assertArrayEquals(pack, Files.readAllBytes(new File(served.getRoot(), "oss/match.log").toPath()));

        call(FUNCTION_UPLOAD_ANY_FILE, "{\"filePath\":\"" + new File(served.getRoot(), "none.log") + "\"}");
        await("gala_base_on_upload_file_fail");
        // Pointing the property at a path the server doesn't handle makes even an existing file
        // fail, as failure event 2.
        System.setProperty("logSystemServer", base + "/moved");
        call(FUNCTION_UPLOAD_ANY_FILE, "{\"filePath\":\"" + log + "\"}");
        await("gala_base_on_upload_file_fail", 2);
        // a file without extension in a folder with a dot is answered too
        File bare = write(new File(served.getRoot(), "run.d"), "match", pack);
        assertEquals("", call(FUNCTION_UPLOAD_ANY_FILE, "{\"filePath\":\"" + bare + "\"}"));
        await("gala_base_on_upload_file_fail", 3);
    }
}
