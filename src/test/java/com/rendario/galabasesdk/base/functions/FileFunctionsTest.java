package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileFunctionsTest {
    private Activity activity;
    private File downloads;

    @Before
    public void setUp() {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        GameEvents.clear();
    }

    private File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void deletesTheListedFilesOrTheWholeDirectory() throws Exception {
        File a = write(downloads, "a.bin", "a");
        File b = write(downloads, "b.bin", "b");
        File keep = write(downloads, "keep.bin", "k");
        // no directory: the names are taken in the app's Downloads folder; a folder name is skipped
        assertEquals("true", new DeleteDirectoryOrFileFunction().call("{\"fileList\":\"a.bin, b.bin,missing\"}", activity));
        assertFalse(a.exists() || b.exists());
        assertTrue(keep.exists());

        File dir = new File(activity.getCacheDir(), "old");
        write(new File(dir, "sub"), "x.txt", "x");
        assertEquals("true", new DeleteDirectoryOrFileFunction().call("{\"directory\":\"" + dir + "\"}", activity));
        assertFalse(dir.exists());

        assertEquals("false", new DeleteDirectoryOrFileFunction().call("not json", activity));
    }

    @Test
    public void copyOfAMissingAssetReportsOnlyFail() throws Exception {
        File target = new File(activity.getCacheDir(), "copy");
        new CopyFile2PathFunction().call("{\"sourcePath\":\"no/such/asset.txt\",\"targetPath\":\"" + target + "\"}", activity);
        assertEquals("{\"copyFileName\":\"copy\",\"copyFileIndex\":\"0\"}", GameEvents.await("gala_base_copy_file_2_path_state", 1));
        assertEquals("{\"copyState\":\"fail\"}", GameEvents.await("gala_base_copy_file_2_path_state", 2));
        Thread.sleep(200);
        assertEquals(2, GameEvents.all("gala_base_copy_file_2_path_state").size());

        new CopyFile2PathFunction().call("{\"sourcePath\":\"x\"}", activity);
        assertEquals("{\"copyState\":\"fail\"}", GameEvents.await("gala_base_copy_file_2_path_state", 3));
    }

    @Test
    public void findsAFileByItsMd5() throws Exception {
        File sub = new File(activity.getCacheDir(), "search/deep");
        File f = write(sub, "pack.zip", "content of the pack");
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))));

        new FindFileByMd5Function().call(new JSONObject().put("targetMd5", md5.toUpperCase())
                .put("searchDirectory", new File(activity.getCacheDir(), "search").getPath()).toString(), activity);
        JSONObject found = new JSONObject(GameEvents.await("on_base_call_back_download_state_changed"));
        assertEquals("on_base_call_back_gala_download_check_md5", found.getString("type"));
        assertEquals(f.getAbsolutePath(), found.getString("filePath"));

        // nothing in the default folder (Downloads): reported with an empty path
        new FindFileByMd5Function().call(new JSONObject().put("targetMd5", md5).put("searchDirectory", "").toString(), activity);
        assertEquals("", new JSONObject(GameEvents.await("on_base_call_back_download_state_changed", 2)).getString("filePath"));
    }

    @Test
    public void availableSpaceIsInWholeMegabytes() throws Exception {
        String mb = (String) new FileInformationFunction().call(
                "{\"type\":\"GET_AVAILABLE_SPACE_SIZE\",\"data\":\"" + activity.getFilesDir() + "\"}", activity);
        assertTrue(mb, mb.matches("\\d+"));
        assertEquals("", new FileInformationFunction().call("{\"type\":\"OTHER\",\"data\":\"\"}", activity));
        assertEquals("", new FileInformationFunction().call("{\"type\":\"GET_FILE_SIZE\",\"data\":\"no/such\"}", activity));
    }
}
