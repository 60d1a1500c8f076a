/*
 * Shows a per-page placeholder image over the web view container and hides it again. onViewCreate
 * finds the placeholder ImageView, derives a key from the URL, loads a matching image from the
 * app's external files or from drawable resources, and schedules an automatic hide after five
 * seconds. hidePlaceholder hides it earlier through the main-looper executor, and onClosed drops
 * every pending task on that handler. The container is held weakly, so hidePlaceholder does
 * nothing once it has been collected.
 */
package com.rendario.galabasesdk.base.ui.commonWeb;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.utils.io.HandlerExecutor;

import java.io.File;
import java.lang.ref.WeakReference;

public class WebViewPlaceholderHelper {

    private WeakReference<ViewGroup> viewGroupWeakReference;
    /**
     * One main-looper handler serves both the delayed auto-hide and hidePlaceholder, so onClosed
     * cancels both at once.
     */
    private final HandlerExecutor mainHandlerExecutor = new HandlerExecutor(Looper.getMainLooper());

    public void onViewCreate(ViewGroup viewGroup, String url) {
        // Stored before any early return, so hidePlaceholder can still find the container even
        // when no placeholder was shown.
        viewGroupWeakReference = new WeakReference<>(viewGroup);
        ImageView placeholderView = viewGroup.findViewById(R.id.placeholderView);
        if (placeholderView == null) {
            return;
        }
        Drawable placeholder = getWebViewPlaceholder(viewGroup.getContext(), url);
        if (placeholder == null) {
            placeholderView.setVisibility(View.GONE);
            return;
        }
        placeholderView.setVisibility(View.VISIBLE);
        placeholderView.setImageDrawable(placeholder);
        // Auto-hide after 5000 ms in case hidePlaceholder is never called; the task does nothing
        // if the view is already hidden.
        mainHandlerExecutor.postDelay(new Runnable() {
            @Override
            public void run() {
                if (placeholderView.getVisibility() == View.GONE) {
                    return;
                }
                placeholderView.setVisibility(View.GONE);
                placeholderView.setImageDrawable(null);
            }
        }, 5_000L);
    }

    public void onClosed() {
        // Clears every callback and message on this handler, including a pending five-second hide,
        // so no queued task touches the view after closing.
        mainHandlerExecutor.getHandler().removeCallbacksAndMessages(null);
    }

    public void hidePlaceholder() {
        if (viewGroupWeakReference == null) {
            return;
        }
        final ViewGroup viewGroup = viewGroupWeakReference.get();
        if (viewGroup == null) {
            return;
        }
        mainHandlerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Looked up again inside the task because only the container, not the view, is
                // stored.
                ImageView placeholderView = viewGroup.findViewById(R.id.placeholderView);
                if (placeholderView == null) {
                    return;
                }
                if (placeholderView.getVisibility() == View.GONE) {
                    return;
                }
                placeholderView.setVisibility(View.GONE);
                placeholderView.setImageDrawable(null);
            }
        });
    }

    private Drawable getWebViewPlaceholder(Context context, String url) {
        if (context == null) {
            return null;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);

        String host = uri.getHost();
        String page = null;
        // The page is the text between "#/" and the next "?"; with no "?" after the hash, page
        // stays null and no placeholder is used.
        String hashFlag = "#/";
        int hashIndex = url.indexOf(hashFlag);
        if (hashIndex != -1) {
            int endFlag = url.indexOf('?', hashIndex);
            if (endFlag != -1) {
                page = url.substring(hashIndex + hashFlag.length(), endFlag);
            }
        }
        String webType = null;
        String webtypeFlag = "webtype=";
        // Searched across the whole URL; the value runs to the next "&" or to the end.
        int webtypeIndex = url.indexOf(webtypeFlag);
        if (webtypeIndex != -1) {
            int endFlag = url.indexOf('&', webtypeIndex);
            if (endFlag == -1) {
                webType = url.substring(webtypeIndex + webtypeFlag.length());
            } else {
                webType = url.substring(webtypeIndex + webtypeFlag.length(), endFlag);
            }
        }

        if (host == null || page == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(host).append('_').append(page);
        if (!TextUtils.isEmpty(webType)) {
            sb.append('_').append(webType);
        }
        String key = sb.toString().replaceAll("\\.", "_").replaceAll("-", "_").toLowerCase();

        // A PNG named after the key in the app's external "webview_placeholder" directory takes
        // precedence over a bundled drawable of the same name.
        File file = new File(context.getExternalFilesDir("webview_placeholder"), key + ".png");
        if (file.exists()) {
            return BitmapDrawable.createFromPath(file.getAbsolutePath());
        }

        // getIdentifier returns 0 when no drawable has that name, which leads to null and a hidden
        // placeholder view.
        int placeholderId = context.getResources().getIdentifier(key, "drawable", context.getPackageName());
        if (placeholderId != 0) {
            return ActivityCompat.getDrawable(context, placeholderId);
        }

        return null;
    }
}
