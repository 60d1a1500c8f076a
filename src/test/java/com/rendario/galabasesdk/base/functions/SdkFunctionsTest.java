package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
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
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.LocalServer;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkFunctionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;

    private Object call(String key, String data) {
        return GameEvents.call(activity, key, data);
    }

    @Before
    public void setUp() {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameEvents.clear();
    }

    @After
    public void tearDown() {
        GalaBaseSdkManager.setCustomFunctionListener(null);
        System.clearProperty("logSystemServer");
    }

    @Test
    public void initAsksTheGameToPreloadItsModules() {
        List<String> asked = new ArrayList<>();
        GalaBaseSdkManager.setCustomFunctionListener((name, parameter) -> asked.add(name + "|" + parameter));
        assertEquals("true", call(FUNCTION_INIT_SDK, "{\"stage\":1}"));
        assertEquals("[gala_base_call_platform_module_preload|{\"stage\":1}]", asked.toString());
    }

    @Test
    public void loginGoesToTheNamedProviderOnly() throws Exception {
        // ShanYan is switched off in the game's config: the game hears the failure
        call(FUNCTION_SDK_LOGIN, "ShanYan{#}phone");
        assertNull(GameEvents.await("gala_base_sdk_login_fail"));
        // Line is chosen by its module being present; this build's Line module cannot sign in
        call(FUNCTION_SDK_LOGIN, "Line");
        GameEvents.await("gala_base_sdk_login_fail", 2);
        // an unknown provider does not repeat the last one
        call(FUNCTION_SDK_LOGIN, "Lnie");
        Thread.sleep(200);
        assertEquals(2, GameEvents.all("gala_base_sdk_login_fail").size());
    }

    @Test
    public void deviceInfoAnswersTheAskedKeys() throws Exception {
        JSONObject info = new JSONObject((String) call(FUNCTION_GETDEVICEIDINFO,
                "{\"galaPhoneInfos\":\"SysVersion{#}GameVersion{#}System{#}Imei{#}HasSimCard{#}GAID{#}Unknown\"}"));
        assertEquals(Build.VERSION.RELEASE, info.getString("SysVersion"));
        assertEquals("3000123", info.getString("GameVersion"));
        assertEquals("android", info.getString("System"));
        assertEquals("000000000000000", info.getString("Imei"));
        assertEquals("", info.getString("GAID"));
        assertEquals(6, info.length());
        assertEquals("{}", call(FUNCTION_GETDEVICEIDINFO, "{\"galaPhoneInfos\":\"{#}\"}"));
        assertEquals("{}", call(FUNCTION_GETDEVICEIDINFO, "SysVersion"));
        // attribution needs its module's switch
        assertEquals("{}", call(FUNCTION_GET_ATTRIBUTION_DATA, "Adjust"));
    }

    @Test
    public void uploadSendsTheFileToTheOssServer() throws Exception {
        File received = folder.newFolder("oss");
        LocalServer server = new LocalServer().handle("/oss/upload", LocalServer.ossUpload(received));
        System.setProperty("logSystemServer", server.start());
        try {
            File log = folder.newFile("match.log");
            Files.write(log.toPath(), "kick-off 20:00\n".getBytes("UTF-8"));
            assertEquals("", call(FUNCTION_UPLOAD_ANY_FILE, new JSONObject().put("accountId", "7").put("token", "t")
                    .put("filePath", log.getPath()).toString()));
            assertEquals("", GameEvents.await("gala_base_on_upload_file_succ"));
            assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(new File(received, "match.log").toPath()));

            call(FUNCTION_UPLOAD_ANY_FILE, "{\"filePath\":\"" + new File(folder.getRoot(), "none.log") + "\"}");
            GameEvents.await("gala_base_on_upload_file_fail");
            System.setProperty("logSystemServer", System.getProperty("logSystemServer") + "/moved");
            call(FUNCTION_UPLOAD_ANY_FILE, "{\"filePath\":\"" + log + "\"}");
            GameEvents.await("gala_base_on_upload_file_fail", 2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void networkMonitoringReportsTheCellularChannel() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        call(FUNCTION_START_NETWORK_MONITORING, "");
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(100));
        assertTrue(GameEvents.await("on_base_call_back_network_state_change").matches("\\d+\\{#\\}cellular:100"));
        callback.onLost(ShadowNetwork.newInstance(100));
        assertTrue(GameEvents.await("on_base_call_back_network_state_change", 2).matches("\\d+\\{#\\}0"));

        // binding needs both values, and a cellular network that is up
        assertEquals("", call(FUNCTION_BIND_SOCKET, "{\"networkType\":0}"));
        assertEquals("", call(FUNCTION_BIND_SOCKET, "{\"networkType\":0,\"fd\":3}"));

        call(FUNCTION_STOP_NETWORK_MONITORING, "");
        assertFalse(connectivity.getNetworkCallbacks().contains(callback));
    }
}
