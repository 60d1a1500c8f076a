/*
 * Robolectric tests cover the screen recording flow from the game's side: the consent request,
 * start, stop and the events that come back, plus MuxerWrapper's sample cache. Calls go through
 * GalaBaseSdkManager, and events reach a game listener that adds "name data" entries; awaitEvent
 * polls the main looper and the wall clock until one with the right name appears. Screen capture
 * and encoding run under the ScreenCapture host shadows, so the recorded file holds the bytes
 * those shadows produce. Every test that sets the static game listener removes it again.
 */
package com.rendario.galarecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys;
import com.rendario.galarecord.encoder.MuxerWrapper;

import host.ScreenCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ScreenCapture.Encoder.class)
public class RecordingTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty event list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Polls up to 100 rounds, each advancing the main looper 50 ms and then sleeping 50 ms for
     * other threads, about ten seconds at most. A match needs the name followed by a space, so a
     * longer name that shares the prefix does not match; the whole entry is returned so its data
     * can be read.
     */
    private String awaitEvent(String name) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (String event : events) {
                if (event.startsWith(name + " ")) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " in " + events);
    }

    @Test
    public void allowedRecordingEndsInSuccessWithTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The service is built directly and its binder registered for its component, so the SDK's
        // bindService is answered by this instance.
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenRecordService.class), service.onBind(new Intent()));
        GalaBaseSdkInteractionHelper.setGameInteractionListener((name, data) -> events.add(name + " " + data));

        GalaContext.mainActivityContext = activity;
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_REQUEST_RECORDING, "false");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Requesting recording starts the consent screen for result under request code 11.
        assertEquals(11, consent.requestCode);

        // the user allows: the consent screen hands back the device's capture grant
        RecordManager.getInstance().onActivityResult(11, Activity.RESULT_OK, ScreenCapture.grant());
        awaitEvent("gala_base_sdk_recording_permitted");

        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_START_RECORDING, "");
        awaitEvent("gala_base_sdk_start_recording");
        // Half a second of main-looper time passes so that the recording has content before it is
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_STOP_RECORDING, "");
        // The success event's data is the file path, read after the event name and its space.
        File video = new File(awaitEvent("gala_base_sdk_recording_success").substring("gala_base_sdk_recording_success ".length()));
        // The static listener is removed before the assertion so that a failure does not leave it
        // set for other tests.
        GalaBaseSdkInteractionHelper.setGameInteractionListener(null);
        assertTrue(video.isFile() && video.length() > 0);
    }

    @Test
    public void deniedConsentIsDisallowed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaBaseSdkInteractionHelper.setGameInteractionListener((name, data) -> events.add(name + " " + data));
        GalaContext.mainActivityContext = activity;
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_REQUEST_RECORDING, "false");
        // The request code is taken from the started consent intent instead of being written out.
        RecordManager.getInstance().onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        String result = awaitEvent("gala_base_sdk_recording_disallowed");
        GalaBaseSdkInteractionHelper.setGameInteractionListener(null);
        // A denial sends the disallowed event with its fixed reason text.
        assertEquals("gala_base_sdk_recording_disallowed 用户拒绝录屏", result);
    }

    @Test
    public void stopWithoutStartFails() throws Exception {
        GalaBaseSdkInteractionHelper.setGameInteractionListener((name, data) -> events.add(name + " " + data));
        GalaContext.mainActivityContext = Robolectric.buildActivity(Activity.class).setup().get();
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_STOP_RECORDING, "");
        String result = awaitEvent("gala_base_sdk_recording_fail");
        GalaBaseSdkInteractionHelper.setGameInteractionListener(null);
        // Stopping with no started recording sends the fail event with empty data.
        assertEquals("gala_base_sdk_recording_fail ", result);
    }

    @Test
    public void samplesCachedPastTheLimitLoseWholeKeyFrameGroups() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "late_track.mp4");
        // The muxer is told to expect two tracks, so samples written while only video is added
        // wait in its cache.
        MuxerWrapper muxer = new MuxerWrapper(file.getAbsolutePath(), 2);
        int video = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240));
        // the audio track comes late: 301 video frames, a key frame every 60, wait in the cache of 300
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Frames 0 to 300 are 16667 µs apart with key frames at 0, 60, 120, 180, 240 and 300, and
        // each sample is one byte holding its frame index.
        for (int i = 0; i <= 300; i++) {
            info.set(0, 1, i * 16_667L, i % 60 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSample(video, ByteBuffer.wrap(new byte[]{(byte) i}), info);
        }
        // Adding the second track releases the cache: 301 frames exceed the limit of 300, so the
        // oldest group, frames 0 to 59, is dropped whole, leaving frames 60 to 300, which is 241
        // frames.
        muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        muxer.stop();

        // the first group goes whole, so the file starts at the next key frame and misses no frame after it
        byte[] expected = new byte[241];
        // (byte) (60 + i) wraps past 127 in the same way (byte) i did when the samples were
        // written, so the bytes line up.
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) (60 + i);
        }
        // The file holds the kept sample bytes back to back, so its content is exactly the list of
        // frames that remain.
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }
}
