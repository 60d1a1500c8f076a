/*
 * Robolectric tests drive the SDK's media picker and video player against a plain host activity,
 * and check the events sent to the game through Events. setUp makes that activity the shared main
 * activity context and restarts event recording, so each test reads its own first event at index
 * 0. Picker results are fed either straight into MediaFileChooser's result handler or through the
 * pass-through authorization screen. The player is built from the intent that
 * CallVideoPlayerFunction starts, and main-looper time is advanced by hand to see whether it
 * finishes.
 */
package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.rendario.galabasesdk.base.functions.CallVideoPlayerFunction;
import com.rendario.galabasesdk.base.ui.TransparentAuthorizationActivity;
import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.videoplayer.VideoActivity;

import host.VideoPlayback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaAndVideoTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaContext.mainActivityContext = activity;
        Events.listen();
    }

    @Test
    public void cameraVideoIsWrittenToTheFileThatIsReported() throws Exception {
        MediaFileChooser.chooseFile(activity, MediaFileChooser.VIDEO_FROM_CAMERA);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The output uri must come from the SDK's file provider, and its last path segment names
        // the file the camera app is expected to write.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(activity.getPackageName() + ".galafileprovider", output.getAuthority());

        // the camera app writes into the file behind the given uri
        File file = new File(activity.getExternalFilesDir("GalaBaseSDKCache"), output.getLastPathSegment());
        // The file is created before the result arrives and the result intent is null, so success
        // is reported from the output remembered at launch rather than from result data.
        assertTrue(file.createNewFile());
        MediaFileChooser.chooseImageOnActivityResult(MediaFileChooser.REQUESTCODE_GETMEDIAFILES, Activity.RESULT_OK, null);
        assertEquals("gala_base_get_media_files_success|file://" + file.getAbsolutePath(), Events.sent.get(0));
    }

    @Test
    public void cancelledGalleryPickFailsThroughThePassThroughScreen() {
        MediaFileChooser.chooseFile(activity, MediaFileChooser.IMAGE_FROM_GALLERY);
        assertEquals(MediaFileChooser.REQUESTCODE_GETMEDIAFILES, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The gallery result is delivered to TransparentAuthorizationActivity, which must pass it
        // on to MediaFileChooser and finish itself; a cancel sends the fail event with null data.
        TransparentAuthorizationActivity page = Robolectric.buildActivity(TransparentAuthorizationActivity.class).setup().get();
        shadowOf(page).callOnActivityResult(MediaFileChooser.REQUESTCODE_GETMEDIAFILES, Activity.RESULT_CANCELED, null);
        assertEquals("gala_base_get_media_files_fail|null", Events.sent.get(0));
        assertTrue(page.isFinishing());
    }

    @Test
    public void webAcceptTypesOpenThePicker() {
        // Both a video type and an image type open a picker, which the true return reports; 30001
        // is the request code passed through.
        assertTrue(MediaFileChooser.chooseFileWithMimeType(activity, "video/mp4", 30001));
        assertTrue(MediaFileChooser.chooseFileWithMimeType(activity, "image/png", 30001));
    }

    @Test
    public void videoFromAFilePlaysToItsEndThenCloses() throws Exception {
        File file = new File(activity.getFilesDir(), "goal.mp4");
        assertTrue(file.createNewFile());
        new CallVideoPlayerFunction().call(file.getPath(), activity);
        // The player is built from the exact intent the function started, so its extras carry the
        // file path.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Time advances 100 ms per step for 1.5 s in all, and VideoPlayback.play is called on each
        // step so the host's playback can progress; at 900 ms the player must still be open.
        for (int ms = 0; ms < 1500; ms += 100) {
            if (ms == 900) {
                assertFalse("still playing", player.isFinishing());
            }
            VideoPlayback.play(player.getWindow().getDecorView());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("closed at its end", player.isFinishing());
    }

    @Test
    public void videoPlayerWithoutFileCloses() {
        new CallVideoPlayerFunction().call(new File(activity.getFilesDir(), "none.mp4").getPath(), activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        // Within 200 ms a path with no file behind it makes the player finish rather than wait.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(player.isFinishing());

        // no path at all closes the same way instead of crashing
        VideoActivity empty = Robolectric.buildActivity(VideoActivity.class, new Intent(activity, VideoActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(empty.isFinishing());
    }
}
