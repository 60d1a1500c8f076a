// The console host: plays the game's part under Robolectric (Android's host here). It starts the app from the
// manifest's launcher as Android does, follows each started activity, prints the screen and every message the SDK
// sends to Unity, and reads lines from standard input:
//   <function key> <data>   calls the SDK's game entry (GalaBaseSdkManager), as the game's C# bridge does
//   :call <class>.<method> <JSON array>   the game's direct call into a Java class (its listeners print their calls)
//   :screen  :click <text or id>  :back  :wait <ms>  :open <link>  :allow  :deny  :launch  :quit  < file
// A first line ":open <link>" starts the app with that link instead of from the launcher.
// "${server}" in a line is the base URL of the local stand-in server (LocalServer), started here.
// Where Robolectric has no device part, the host plays it: a device id, a browser for web links (a page's redirect to
// an app's link goes back to that app), activity results handed to the activity that started one, launch modes
// (singleTask/singleTop bring a running activity forward with the new intent), no app for an intent that no
// activity resolves (the start throws ActivityNotFoundException), and the answer to a permission dialog or the
// screen-capture consent (:allow or :deny, as a user taps).
// Device plays the calendar, a location (:location <lat> <lon>), system downloads and a cellular network (:cellular;
// "${socket}" in a line is a socket's descriptor).
// Run by the README's start command (exec:java with JUnitCore and the test class path).
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Device.Geocoding.class, Device.Descriptors.class, ScreenCapture.Encoder.class})
public class ConsoleHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Each started activity's caller (the top one when it started) and the intent it was started with. */
    private final java.util.Map<ActivityController<? extends Activity>, Object[]> callers = new java.util.HashMap<>();
    private static String server;
    /** The device's open question (a permission dialog), answered by :allow or :deny; and the requests already asked. */
    private java.util.function.IntConsumer pending;
    private final java.util.Map<Activity, Object> asked = new java.util.WeakHashMap<>();
    /** The device's parts Robolectric lacks (Device): calendar, location, system downloads, cellular network. */
    private Device device;
    private int recordings;
    private final android.content.ComponentName captureConsent = RuntimeEnvironment.getApplication()
            .getSystemService(android.media.projection.MediaProjectionManager.class).createScreenCaptureIntent().getComponent();
    private int logsShown, reportsShown;

    /** Before the app starts (Robolectric creates it before run()), so its start-up reads these settings. */
    @BeforeClass
    public static void startServer() throws Exception {
        // one local server for the game's servers: Addressables content, logs and uploads, the screens'
        // configs, the sign-in service, the publisher SDK's servers; the app is pointed at it through its own URL settings
        java.io.File cdn = java.nio.file.Files.createTempDirectory("cdn").toFile();
        AddressablesContent.make(cdn);
        // files to download (and size-check) under /files/; game-file uploads stored beside them
        java.io.File files = java.nio.file.Files.createTempDirectory("files").toFile();
        java.nio.file.Files.write(new java.io.File(files, "notes.txt").toPath(), "a file on the server\n".getBytes());
        LocalServer local = LogServer.addTo(new LocalServer().handle("/cdn/", LocalServer.files(cdn))
                .handle("/configC/", LocalServer.files(ScreensContent.make()))
                .handle("/files/", LocalServer.files(files))
                .handle(com.norlelor.okhttp.oss.OssManager.UPLOAD_PATH, LocalServer.ossUpload(files)));
        new SignInService(local);
        PublisherServer publisher = new PublisherServer(local);
        publisher.loginChannels.addAll(java.util.List.of("GUEST", "GGID", "FACEBOOK"));
        publisher.countries.put("127.0.0.1", "VN");  // the device's address is in Vietnam, as a geo-IP lookup finds it
        // Remote Config holds the SDK's crash-reporting app (its id, project and key)
        new RemoteConfigServer(local).entries.putAll(java.util.Map.of("pass_crash_appId", "1:111111111111:android:1111111111111111",
                "pass_crash_projectId", "pass-crash-reports", "pass_crash_apiKey", "pass-crash-key"));
        // app-inbox messages and an in-app message (on the socket stand-in) for the sign-in stand-in's first guest
        publisher.addInboxMessage("guest-1", "news", "Cup final tonight", "Kick-off at 20:00");
        publisher.addInboxMessage("guest-1", "news", "New season", "Transfers are open");
        publisher.addInboxMessage("guest-1", "events", "Double rewards", "All weekend");
        IamSocketServer iam = new IamSocketServer(publisher::socketUser);
        iam.put("guest-1", "iam-1", "Double rewards", "All weekend: open the event", "com.vnggames.totalfootball://page/event");
        System.setProperty("vgsdk.iam.socket.url", iam.start());
        server = local.start();
        LogServer.useServer(server);
        System.setProperty("chooseServer", server);
        System.setProperty("webScriptInjectionConfigUrl", server + "/configC/web-script-injection.json");
        System.setProperty("gg.service.url", server);
        if (System.getProperty("vgsdk.api.url") == null) {  // a -D of its own (e.g. a closed port) stays
            System.setProperty("vgsdk.api.url", server);
        }
        System.setProperty("vgsdk.support.url", SupportPage.addTo(local, server));
        System.setProperty("robolectric.bindRealServices", "true");  // the device runs the app's bound services
        if (System.getProperty("firebase.remoteconfig.url") == null) {  // a -D of its own (e.g. a closed port) stays
            System.setProperty("firebase.remoteconfig.url", server);
        }
    }

    @Test
    public void run() throws Exception {
        // the device's id, as a phone has one (Robolectric's is empty)
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "console-host-device");
        device = new Device();
        DeviceApps.install(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // the process's own standard input: Maven may hand the plugin a closed System.in
        BufferedReader in = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(java.io.FileDescriptor.in)));
        in.mark(1 << 16);
        String first;
        while ((first = in.readLine()) != null && (first.trim().isEmpty() || first.trim().startsWith("#"))) {
        }
        in.reset();
        if (first == null || !first.trim().startsWith(":open")) {  // else the link starts the app
            start(launch);
            settle(200);
            screen();
        }
        run(in);
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        launcher();
    }

    private boolean run(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim().replace("${server}", server);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            line = device.expand(line);
            System.out.println("> " + line);
            if (!command(line)) {
                return false;
            }
        }
        return true;
    }

    private boolean command(String line) throws Exception {
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        if (line.equals(":quit")) {
            return false;
        } else if (line.startsWith("<")) {
            try (BufferedReader file = new BufferedReader(new FileReader(line.substring(1).trim()))) {
                return run(file);
            }
        } else if (line.equals(":launch")) {
            startAsTapped(launcher());
            settle(200);
        } else if (line.equals(":screen")) {
            screen();
        } else if (line.startsWith(":wait")) {
            settle(arg.isEmpty() ? 500 : Long.parseLong(arg));
        } else if (line.startsWith(":open")) {
            open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE));
            settle(200);
        } else if (line.equals(":back") && top() == null) {
            System.out.println("[screen] no activity");
        } else if (line.equals(":back")) {
            // a back key press, as a device sends it: the web overlay may take it, else onBackPressed runs
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            settle(100);
        } else if (line.equals(":allow") || line.equals(":deny")) {
            if (pending == null) {
                System.out.println("nothing asks");
            } else {
                java.util.function.IntConsumer answer = pending;
                pending = null;
                answer.accept(line.equals(":allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                settle(100);
            }
        } else if (device.command(line)) {
            settle(100);
        } else if (line.startsWith(":call")) {
            System.out.println("= " + direct(arg));
            settle(100);
        } else if (line.startsWith(":click")) {
            View view = find(arg);
            if (view == null) {
                System.out.println("no view shows '" + arg + "'");
            } else {
                view.performClick();
                settle(100);
            }
        } else {
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            Object result = call(key, space < 0 ? "" : arg);
            System.out.println("= " + result);
            settle(100);
        }
        return true;
    }

    private Object call(String key, String data) {
        try {
            Class<?> manager = Class.forName("com.rendario.galabasesdk.base.GalaBaseSdkManager");
            Object instance = manager.getMethod("getGalaBaseSdkManagerInstance").invoke(null);
            return manager.getMethod("callFunction", String.class, String.class).invoke(instance, key, data);
        } catch (java.lang.reflect.InvocationTargetException e) {
            return e.getCause();  // what the entry threw, as the game's bridge receives it
        } catch (ReflectiveOperationException e) {
            return "the SDK's game entry is not in the build: " + e;
        }
    }

    /**
     * The game's direct call "<class>.<method> <JSON array>", as its C# code makes one: the public method of that name
     * whose parameters other than Activities and listeners (interfaces) number as many as the values; an Activity gets
     * the top activity, a listener a proxy printing each call, each value the parameter's type through Gson. A method
     * that is not static is called on the class's static instance. Its answer, or what it threw.
     */
    private Object direct(String line) {
        String target = line.split("\\s+", 2)[0];
        com.google.gson.JsonArray values = com.google.gson.JsonParser.parseString(
                line.length() > target.length() ? line.substring(target.length()) : "[]").getAsJsonArray();
        String className = target.substring(0, Math.max(target.lastIndexOf('.'), 0)), name = target.substring(target.lastIndexOf('.') + 1);
        try {
            Class<?> type = Class.forName(className);
            for (java.lang.reflect.Method method : type.getMethods()) {
                Class<?>[] raw = method.getParameterTypes();
                Object[] args = new Object[raw.length];
                int used = 0;
                for (int i = 0; i < raw.length && method.getName().equals(name); i++) {
                    if (Activity.class.isAssignableFrom(raw[i])) {
                        args[i] = top();
                    } else if (raw[i].isInterface() && !raw[i].getName().startsWith("java.")) {
                        args[i] = listener(raw[i]);
                    } else if (used < values.size()) {
                        args[i] = new com.google.gson.Gson().fromJson(values.get(used++), method.getGenericParameterTypes()[i]);
                    } else {
                        used = -1;
                        break;
                    }
                }
                if (method.getName().equals(name) && used == values.size()) {
                    Object instance = null;
                    for (java.lang.reflect.Field field : java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? new java.lang.reflect.Field[0] : type.getFields()) {
                        if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                            instance = field.get(null);
                        }
                    }
                    Object result = method.invoke(instance, args);
                    return method.getReturnType() == void.class ? "" : show(result);
                }
            }
            return className + " has no public method " + name + " taking " + values.size() + " values";
        } catch (java.lang.reflect.InvocationTargetException e) {
            return e.getCause();
        } catch (ClassNotFoundException e) {
            return className + " is not in the build";
        } catch (ReflectiveOperationException | RuntimeException e) {
            return e;
        }
    }

    /** A game's listener: prints each call it receives as "[callback] Interface.method(arguments)", answers nothing. */
    private static Object listener(Class<?> type) {
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("equals") && method.getParameterCount() == 1) {
                return proxy == args[0];
            } else if (method.getName().equals("hashCode") && method.getParameterCount() == 0) {
                return System.identityHashCode(proxy);
            } else if (method.getName().equals("toString") && method.getParameterCount() == 0) {
                return type.getSimpleName();
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) {
                shown.add(show(arg));
            }
            System.out.println("[callback] " + type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
            return null;
        });
    }

    /** A value as text: its own toString, else its fields as JSON. */
    private static String show(Object value) {
        try {
            return value == null || value.getClass().getMethod("toString").getDeclaringClass() != Object.class
                    ? String.valueOf(value) : new com.google.gson.Gson().toJson(value);
        } catch (NoSuchMethodException e) {
            return String.valueOf(value);
        }
    }

    /** Prints the app's launcher entries the package manager has enabled; answers a tap on the first (an alias starts its target). */
    private static Intent launcher() {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> entries = new ArrayList<>();
        for (android.content.pm.ResolveInfo entry : pm.queryIntentActivities(main, 0)) {
            entries.add(entry.activityInfo.name);
            if (entries.size() == 1) {
                main.setClassName(entry.activityInfo.packageName, entry.activityInfo.targetActivity != null ? entry.activityInfo.targetActivity : entry.activityInfo.name);
            }
        }
        System.out.println("[launcher] " + entries);
        return main;
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            int mode = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(),
                    PackageManager.MATCH_DISABLED_COMPONENTS).launchMode;
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass() == type && !c.get().isFinishing() && (mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                        || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP && c == stack.peek())) {
                    // brought forward with the new intent: the ones above it finish (follow() closes them)
                    for (ActivityController<? extends Activity> above : stack) {
                        if (above == c) {
                            break;
                        }
                        above.get().finish();
                    }
                    System.out.println("[screen] new intent " + type.getSimpleName());
                    c.newIntent(intent);
                    return;
                }
            }
            System.out.println("[screen] start " + type.getSimpleName());
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("[screen] " + intent.getComponent().getClassName() + " is not in the build");
        } catch (RuntimeException e) {
            System.out.println("[screen] " + intent.getComponent().getShortClassName() + " failed: " + e);
            e.printStackTrace(System.out);
        }
    }

    /** A web link, opened as the device's browser would: the page is fetched, and its redirect to an app's link goes to that app. */
    private void browse(Intent view) {
        try {
            java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(view.getDataString()).openConnection();
            String location = page.getHeaderField("Location");
            System.out.println("[browser] " + view.getData().getPath() + " " + page.getResponseCode() + (location == null ? "" : " -> " + location));
            if (location != null) {
                open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
            }
        } catch (java.io.IOException e) {
            System.out.println("[browser] " + e);
        }
    }

    /** A link opened as a device does: the browser takes a web link, else the activity the manifest resolves it to. */
    private void open(Intent link) {
        android.content.pm.ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        if (app != null && String.valueOf(link.getData()).startsWith("http")) {
            browse(link);
        } else if (app == null) {
            System.out.println("[screen] no app opens " + link.getData());
        } else {
            startAsTapped(link.setClassName(app.activityInfo.packageName,
                    app.activityInfo.targetActivity != null ? app.activityInfo.targetActivity : app.activityInfo.name));
        }
    }

    /** An entry started from outside (icon, link): Robolectric enables the activity it builds; a device leaves it as it was. */
    private void startAsTapped(Intent intent) {
        int state = RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(intent.getComponent());
        start(intent);
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(intent.getComponent(), state, PackageManager.DONT_KILL_APP);
    }

    /** Runs the main looper for about ms milliseconds of both clocks, following started and finished activities. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            for (View root : roots()) {
                VideoPlayback.play(root);
            }
            follow();
            device.tick();
            for (; recordings < com.unity3d.player.UnityPlayer.messages.size(); recordings++) {  // a recording handed to the game: its file
                String message = com.unity3d.player.UnityPlayer.messages.get(recordings);
                if (message.contains("_recording_success{|}")) {
                    java.io.File file = new java.io.File(message.substring(message.indexOf("{|}") + 3));
                    System.out.println("[device] " + file.getName() + (file.isFile() ? ": " + file.length() + " bytes" : ": no such file"));
                }
            }
            crashReporting();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** New log lines of crash reporting (Remote Config, the SDK's Crashlytics), the warnings of PASS and of the ad and attribution stand-ins (first line each), and new crash reports. */
    private void crashReporting() {
        List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            if (logs.get(logsShown).tag.matches("FirebaseRemoteConfig|VGSDK\\.Crashlytics") || logs.get(logsShown).type >= android.util.Log.WARN
                    && logs.get(logsShown).tag.matches("PASS|IronSource.*|IntegrationHelper|AppsFlyer")) {
                System.out.println("[log] " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg.split("\n")[0]);
            }
        }
        List<String> reports = com.google.firebase.crashlytics.internal.common.CrashlyticsCore.reports();
        for (; reportsShown < reports.size(); reportsShown++) {
            System.out.println("[crash report] " + reports.get(reportsShown));
        }
    }

    private void follow() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request != null && asked.put(c.get(), request) != request) {
                ask(c.get(), request);
            }
            Intent next;
            while ((next = shadowOf(c.get()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().equals(captureConsent)) {
                    consent(stack.peek().get(), next);
                } else if (next.getComponent() != null) {
                    ActivityController<? extends Activity> caller = stack.peek();  // the one on top started it
                    start(next);
                    if (stack.peek() != caller) {
                        callers.put(stack.peek(), new Object[]{caller.get(), next});
                    }
                } else if (Intent.ACTION_VIEW.equals(next.getAction()) && String.valueOf(next.getData()).startsWith("http")) {
                    browse(next);
                }
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                System.out.println("[screen] finish " + c.get().getClass().getSimpleName());
                stack.remove(c);
                List<android.os.IBinder> tokens = java.util.Arrays.asList(c.get().getActivityToken(), c.get().getWindow().getDecorView().getWindowToken());
                c.pause().stop().destroy();
                for (android.os.IBinder token : tokens) {  // its windows go with it: its dialogs (its token), its panels and overlays (its window's)
                    if (token != null) {
                        android.view.WindowManagerGlobal.getInstance().closeAll(token, null, null);
                    }
                }
                Object[] caller = callers.remove(c);
                if (caller != null && !((Activity) caller[0]).isDestroyed()) {
                    try {  // its result, where the caller started it for one
                        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    } catch (RuntimeException notForResult) {
                    }
                }
                if (!stack.isEmpty() && stack.peek() != c) {
                    stack.peek().resume();
                }
            }
        }
    }

    /** A permission dialog: the user's answer grants or denies the permissions and goes back to the activity. */
    private void ask(Activity activity, ShadowActivity.PermissionsRequest request) {
        String[] names = request.requestedPermissions;
        System.out.println("[device] " + activity.getClass().getSimpleName() + " asks for " + String.join(", ", names) + ": :allow or :deny");
        pending = answer -> {
            if (answer == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(names);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(names);
            }
            int[] results = new int[names.length];
            java.util.Arrays.fill(results, answer);
            // the dialog's result, as Android hands it back (this also ends the activity's open request)
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        };
    }

    /** The screen-capture consent: :allow hands back the device's capture grant (ScreenCapture), :deny a cancel. */
    private void consent(Activity activity, Intent request) {
        System.out.println("[device] " + activity.getClass().getSimpleName() + " asks to capture the screen: :allow or :deny");
        pending = answer -> shadowOf(activity).receiveResult(request, answer == PackageManager.PERMISSION_GRANTED
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer == PackageManager.PERMISSION_GRANTED ? ScreenCapture.grant() : null);
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private List<View> roots() {
        // every window (the top one first: dialogs, overlays, the top activity), less those of covered activities
        List<View> roots = new ArrayList<>(android.view.WindowManagerGlobal.getInstance().getWindowViews());
        java.util.Collections.reverse(roots);
        for (ActivityController<? extends Activity> c : stack) {
            // a covered activity's windows: its own and its dialogs (its token), its panels (its window's token)
            List<Object> covered = c == stack.peek() ? List.of()
                    : List.of(c.get().getActivityToken(), c.get().getWindow().getDecorView().getWindowToken());
            roots.removeIf(root -> covered.contains(((android.view.WindowManager.LayoutParams) root.getLayoutParams()).token));
        }
        return roots;
    }

    private void screen() {
        System.out.println("[screen] " + (top() == null ? "no activity" : top().getClass().getSimpleName()));
        for (View root : roots()) {
            walk(root, null);
        }
    }

    private View find(String what) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            walk(root, v -> {
                if (found.isEmpty() && (what.equals(name(v)) || v instanceof TextView && what.equals(((TextView) v).getText().toString()))) {
                    found.add(v);
                }
            });
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private void walk(View v, java.util.function.Consumer<View> visit) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (visit != null) {
            visit.accept(v);
        } else if (v instanceof android.webkit.WebView) {
            System.out.println("  WebView " + ((android.webkit.WebView) v).getUrl());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0 || v.isClickable() && name(v) != null) {
            String text = v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : "";
            System.out.println("  " + v.getClass().getSimpleName() + (name(v) == null ? "" : " #" + name(v)) + " " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), visit);
            }
        }
    }

    private static String name(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
