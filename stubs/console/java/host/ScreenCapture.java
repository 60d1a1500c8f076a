// The device's screen capture under Robolectric (test scope), which has no projection service, no capture and no
// video encoder input: the capture grant that the system's consent screen hands back when the user allows (the
// projection token in the result intent, as MediaProjectionManager.getMediaProjection reads it; it starts once,
// projects video and the app's audio, and tells the app when it stops), and the encoder's input surface (Encoder):
// while a capture runs, the screen (the resumed activity's window, drawn as a PNG) reaches the encoder as a frame
// every 100 ms, and the end of input ends its stream. Robolectric's codec passes the frames on unchanged and its
// muxer writes them to the file the app names.
package host;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Surface;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScreenCapture extends Binder implements IMediaProjection {
    private static final String VIDEO = "video/avc";
    /** Captures started and not yet stopped. */
    private static volatile int projecting;
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean started;
    private boolean stopped;
    private int taskId = -1;
    private ActivityOptions.LaunchCookie cookie;

    private ScreenCapture() {
        attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
    }

    /** The consent screen's result when the user allows: a fresh capture grant. */
    public static Intent grant() {
        // frames of the screen (PNG) need larger buffers than Robolectric's default codec has
        ShadowMediaCodec.addEncoder(VIDEO, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (android.os.IBinder) new ScreenCapture());
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized void start(IMediaProjectionCallback callback) {
        if (started) {  // a grant starts one projection only
            throw new IllegalStateException("the capture grant was already used");
        }
        started = true;
        projecting++;
        callbacks.add(callback);
    }

    @Override
    public synchronized void stop() throws RemoteException {
        if (started && !stopped) {
            stopped = true;
            projecting--;
        }
        for (IMediaProjectionCallback callback : callbacks) {
            callback.onStop();
        }
        callbacks.clear();
    }

    @Override
    public boolean canProjectAudio() {
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return cookie;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        this.cookie = cookie;
    }

    @Override
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public synchronized boolean isValid() {
        return !started;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }

    /** The video encoder's input surface: the screen goes to it as frames while a capture runs. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;
        private volatile boolean input;

        @Implementation
        protected Surface createInputSurface() {
            input = true;
            Handler main = new Handler(Looper.getMainLooper());
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (input) {
                        if (projecting > 0) {
                            frame();
                        }
                        main.postDelayed(this, 100);
                    }
                }
            }, 100);
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            input = false;
            queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        private void frame() {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                View screen = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, png);
                queue(png.toByteArray(), 0);
            }
        }

        private void queue(byte[] data, int flags) {
            int index = codec.dequeueInputBuffer(0);
            if (index >= 0) {  // else the frame is dropped, as a busy encoder drops it
                codec.getInputBuffer(index).put(data);
                codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
            }
        }
    }
}
