// The apps of a plain device, for the console host (test scope): Robolectric has none and starts any intent. Here the
// device has a browser (web links; the host opens them), the share sheet, the permission dialog, the screen-capture
// consent, the settings pages, the document picker, the camera and the package installer, each an activity in the
// package manager with the intent filters it answers; an intent that neither these nor the app resolve finds no app
// (ActivityNotFoundException at startActivity, as on a device).
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

final class DeviceApps {
    private DeviceApps() {
    }

    static void install(Application app) throws Exception {
        add(app, "host.browser", "http https", Intent.ACTION_VIEW);
        add(app, "android", "", Intent.ACTION_CHOOSER);
        add(app, app.getPackageManager().getPermissionControllerPackageName(), "", PackageManager.ACTION_REQUEST_PERMISSIONS);
        add(app, "com.android.settings", "", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        add(app, "com.android.settings", "package", Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        add(app, "com.android.documentsui", "*/*", Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK,
                Intent.ACTION_OPEN_DOCUMENT, MediaStore.ACTION_PICK_IMAGES);
        add(app, "com.android.camera", "", MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);
        add(app, "com.android.packageinstaller", "application/vnd.android.package-archive", Intent.ACTION_VIEW);
        // the screen-capture consent screen, which MediaProjectionManager's intent names
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(app.getSystemService(
                android.media.projection.MediaProjectionManager.class).createScreenCaptureIntent().getComponent());
        shadowOf(app).checkActivities(true);
    }

    /** An app's activity taking these actions, with data of these schemes or this type (none: no data). */
    private static void add(Application app, String pkg, String data, String... actions) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String part : data.split(" ")) {
            if (part.contains("/")) {
                filter.addDataType(part);
            } else if (!part.isEmpty()) {
                filter.addDataScheme(part);
            }
        }
        pm.addIntentFilterForActivity(activity, filter);
    }
}
