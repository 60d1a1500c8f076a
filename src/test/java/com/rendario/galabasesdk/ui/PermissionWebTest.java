package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.rendario.galabasesdk.permission.GalaPermissionWebActivity;
import com.rendario.galabasesdk.permission.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionWebTest {

    private GalaPermissionWebActivity open(String url) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaPermissionWebActivity.launch(activity, url);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(GalaPermissionWebActivity.class, started).setup().get();
    }

    @Test
    public void policyPageLoadsAndClosesByItsButton() {
        GalaPermissionWebActivity page = open("https://localhost/privacy");
        WebView webView = page.findViewById(R.id.activity_gala_permission_webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost/privacy"));
        page.findViewById(R.id.closeIv).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void missingUrlLoadsNothing() {
        GalaPermissionWebActivity page = open(null);
        WebView webView = page.findViewById(R.id.activity_gala_permission_webView);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // reload and back have no page to act on
        page.findViewById(R.id.refreshIv).performClick();
        page.findViewById(R.id.backIv).performClick();
        assertEquals(false, page.isFinishing());
    }
}
