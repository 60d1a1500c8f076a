package com.rendario.galarecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordingTest {

    private static String awaitEvent(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : UnityPlayer.messages) {
                int at = message.indexOf(prefix);
                if (at >= 0) {
                    return message.substring(at);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " in " + UnityPlayer.messages);
    }

    @Test
    public void recordingKeysAskForConsentBindTheServiceAndReportWhatTheHostAllows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenRecordService.class), service.onBind(new Intent()));
        UnityPlayer.messages.clear();

        new RequestRecordingFunction().call("false", activity);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, consent.requestCode);

        RecordManager.getInstance().onActivityResult(11, Activity.RESULT_OK, new Intent());
        assertTrue(awaitEvent("gala_base_sdk_recording_permitted").length() > 0);

        new StartRecordingFunction().call("", activity);
        // Robolectric gives no screen-capture session for the consent, so the recorder reports the failure
        String result = awaitEvent("gala_base_sdk_recording_fail");
        assertTrue(result, result.startsWith("gala_base_sdk_recording_fail"));
    }
}
