// The device's part for videos under Robolectric (test scope): Robolectric's video view records start() but plays
// nothing, so here a started video (set by URI or by path) plays for its length (1 s of the main looper's clock),
// then completes, as on a device.
package host;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowVideoView;

import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class VideoPlayback {
    private static final long LENGTH_MS = 1000;
    private static final Map<VideoView, Long> playing = new WeakHashMap<>();

    private VideoPlayback() {
    }

    /** Plays on every started video view under root; one whose length has passed completes. */
    public static void play(View root) {
        if (root instanceof VideoView) {
            VideoView video = (VideoView) root;
            ShadowVideoView shadow = shadowOf(video);
            if (shadow.getCurrentVideoState() != ShadowVideoView.START
                    || shadow.getVideoURIString() == null && shadow.getVideoPath() == null) {
                playing.remove(video);
            } else if (!playing.containsKey(video)) {
                playing.put(video, SystemClock.uptimeMillis());
            } else if (SystemClock.uptimeMillis() - playing.get(video) >= LENGTH_MS) {
                // completed: stays so until the app stops or starts it again
                playing.put(video, Long.MAX_VALUE / 2);
                if (shadow.getOnCompletionListener() != null) {
                    shadow.getOnCompletionListener().onCompletion(null);
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                play(((ViewGroup) root).getChildAt(i));
            }
        }
    }
}
