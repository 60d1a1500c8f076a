/*
 * Robolectric tests for the permission module: direct requests through GalaPermissionManager, its
 * dialog texts, the permission screen that answers its listener, the
 * GalaPermissionRequestCoordinator queue, and the GalaPermissionWebActivity page. Listeners
 * receive integer codes, which the tests compare as list text. The manager and the coordinator are
 * shared instances from getInstance, so state such as the manager's listener field survives
 * between tests; the test that sets that field clears the manager at its end.
 */
package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;
import com.rendario.galabasesdk.permission.GalaPermissionActivity;
import com.rendario.galabasesdk.permission.GalaPermissionListener;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.permission.GalaPermissionRequestCoordinator;
import com.rendario.galabasesdk.permission.GalaPermissionWebActivity;
import com.rendario.galabasesdk.permission.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionTest {
    @Test
    public void storageIsGrantedOnThisApiAndUndeclaredIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        // Results are added in call order, so the expected list pairs 2 with the storage request
        // and 3 with the body sensors request.
        GalaPermissionManager.getInstance().requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, results::add);
        GalaPermissionManager.getInstance().requestPermission(activity, Manifest.permission.BODY_SENSORS, results::add);
        assertEquals("[2, 3]", results.toString());
    }

    @Test
    public void dialogTextsComeFromTheLanguageGroupElseTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaPermissionManager manager = GalaPermissionManager.getInstance();
        int id = R.string.gala_base_permission_storage_dialog_forward_to_settings_positive_hint;
        assertEquals("Settings", manager.getTextByResId(activity, id));
        // The language group is keyed by the resource entry name, not the numeric id, and once set
        // its entry is used in place of the app resource.
        manager.updateLanguageGroup(Collections.singletonMap(activity.getResources().getResourceEntryName(id), "Cai dat"));
        assertEquals("Cai dat", manager.getTextByResId(activity, id));
    }

    @Test
    public void permissionScreenAnswersTheManagerAndCloses() {
        // The permission is granted on the application before the screen starts, so the screen
        // reports 2 without any request being answered.
        shadowOf((Application) org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Integer> results = new ArrayList<>();
        GalaPermissionManager manager = GalaPermissionManager.getInstance();
        GalaPermissionListener next = results::add;
        // the caller asks again from inside its callback, which installs the next listener
        manager.mCheckPermissionListener = result -> {
            results.add(result);
            manager.mCheckPermissionListener = next;
        };
        Intent intent = new Intent().putExtra("permission", Manifest.permission.READ_EXTERNAL_STORAGE);
        GalaPermissionActivity screen = Robolectric.buildActivity(GalaPermissionActivity.class, intent).setup().get();
        // The screen's work is posted, so the main looper is drained before checking that it
        // reported exactly once and finished.
        ShadowLooper.idleMainLooper();
        assertEquals("[2]", results.toString());
        assertTrue(screen.isFinishing());
        // The manager must not reset its listener after calling it, or the listener installed from
        // inside the callback would be lost.
        assertSame(next, manager.mCheckPermissionListener);
        // clear resets the shared manager so the listener set here does not leak into other tests.
        manager.clear();
    }

    @Test
    public void queuedRequestsAskOneAtATime() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GalaPermissionRequestCoordinator coordinator = GalaPermissionRequestCoordinator.getInstance();
        List<String> results = new ArrayList<>();
        // Two requests are queued back to back, and only the first, calendar, goes to the system
        // until it is answered.
        coordinator.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR}, (a, r) -> results.add("calendar " + r));
        coordinator.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, (a, r) -> results.add("notify " + r));
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 1003 is not claimed by the coordinator, so it returns false and the queue
        // stays on calendar; 10999 is the code it claims.
        assertTrue(!coordinator.onRequestPermissionsResult(activity, 1003, new int[]{0}));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        assertTrue(coordinator.onRequestPermissionsResult(activity, 10999, new int[]{PackageManager.PERMISSION_GRANTED}));
        // The next queued request is sent from a posted step, so the looper is idled before
        // checking that notifications were requested.
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // an interrupted request (no results) counts as refused
        coordinator.onRequestPermissionsResult(activity, 10999, new int[0]);
        ShadowLooper.idleMainLooper();
        // The interrupted request gets 3, the same code the refused sensors request got in the
        // first test.
        assertEquals("[calendar 2, notify 3]", results.toString());
    }

    /**
     * launch is called from a plain activity and its started intent is used to build the page, so
     * the url travels in the extras exactly as launch put them.
     */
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
        // startsWith leaves room for the page to append to the url it loads.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost/privacy"));
        page.findViewById(R.id.closeIv).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void missingUrlLoadsNothing() {
        // A null url leaves the WebView with no load at all.
        GalaPermissionWebActivity page = open(null);
        WebView webView = page.findViewById(R.id.activity_gala_permission_webView);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // reload and back have no page to act on
        page.findViewById(R.id.refreshIv).performClick();
        page.findViewById(R.id.backIv).performClick();
        // Neither button finishes the page when nothing was loaded.
        assertEquals(false, page.isFinishing());
    }
}
