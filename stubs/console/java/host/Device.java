// The device's parts that Robolectric lacks, played for the console host (test scope): the system calendar (the
// CalendarContract provider, authority com.android.calendar: calendars, events and reminders in SQLite), a location
// fix (:location <lat> <lon>) and the geocoder's address for a position, the system DownloadManager running each
// queued request (the file fetched from its URL to its destination), and a cellular network (:cellular) reported to
// the network requests; "${socket}" in a line is the descriptor of a socket the game has just opened, and only a
// descriptor open in the process can be duplicated (so bound), as the kernel answers.
package host;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private Location fix;
    /** The id of the next queued download to run (the system's ids count from 0). */
    private long downloads;
    private Network cellular;
    private final Set<ConnectivityManager.NetworkCallback> told = Collections.newSetFromMap(new WeakHashMap<>());
    private final List<SocketChannel> sockets = new ArrayList<>();

    /** The parts that are there from the start: the calendar. */
    Device() {
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
    }

    /** Its host lines (:location, :cellular); false for any other line. */
    boolean command(String line) {
        String[] words = line.split("\\s+");
        if (words[0].equals(":location") && words.length == 3) {
            fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(Double.parseDouble(words[1]));
            fix.setLongitude(Double.parseDouble(words[2]));
            ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            locations.simulateLocation(fix);
            System.out.println("[device] location " + fix.getLatitude() + ", " + fix.getLongitude());
        } else if (line.equals(":cellular")) {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            cellular = ShadowNetwork.newInstance(100);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(cm).setNetworkCapabilities(cellular, capabilities);
            System.out.println("[device] cellular network " + cellular + " up");
        } else {
            return false;
        }
        return true;
    }

    /** "${socket}": a socket opened as the game opens one (not yet connected), given by its descriptor number. */
    String expand(String line) throws Exception {
        if (!line.contains("${socket}")) {
            return line;
        }
        SocketChannel socket = SocketChannel.open();
        sockets.add(socket);
        java.lang.reflect.Method fd = socket.getClass().getMethod("getFDVal");
        fd.setAccessible(true);
        return line.replace("${socket}", String.valueOf(fd.invoke(socket)));
    }

    /** What the device does meanwhile: fixes for the location listeners, queued downloads, the cellular network's callbacks. */
    void tick() {
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        if (fix != null && !locations.getLocationUpdateListeners().isEmpty()) {
            fix.setTime(System.currentTimeMillis());
            locations.simulateLocation(fix);
        }
        ShadowDownloadManager system = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (DownloadManager.Request r; (r = system.getRequest(downloads)) != null; downloads++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(r);
            request.setStatus(DownloadManager.STATUS_PENDING);
            new Thread(() -> download(request), "download-" + request.getId()).start();
        }
        if (cellular != null) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf((ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
                if (told.add(callback)) {
                    callback.onAvailable(cellular);
                }
            }
        }
    }

    /** A queued download, as the system runs it: it waits while only a metered network it may not use is up. */
    private void download(ShadowDownloadManager.ShadowRequest request) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        File target = new File(request.getDestination().getPath());
        try {
            while (!request.getAllowedOverMetered() && cm.isActiveNetworkMetered()) {
                request.setStatus(DownloadManager.STATUS_PAUSED);
                Thread.sleep(500);
            }
            request.setStatus(DownloadManager.STATUS_RUNNING);
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            request.setTotalSize(connection.getContentLengthLong());
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    request.setBytesSoFar(request.getBytesSoFar() + n);
                }
            }
            System.out.println("[device] download " + request.getUri().getPath() + ": " + request.getBytesSoFar() + " bytes");
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            System.out.println("[device] download " + request.getUri().getPath() + " failed: " + e.getMessage());
            target.delete();
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }

    /** The calendar provider: the calendars, events and reminders tables; an event's rows carry its calendar's account. */
    public static class Calendar extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, account_name TEXT, "
                    + "account_type TEXT, calendar_displayName TEXT, visible INTEGER, calendar_color INTEGER, "
                    + "calendar_access_level INTEGER, sync_events INTEGER, calendar_timezone TEXT, ownerAccount TEXT, "
                    + "canOrganizerRespond INTEGER)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, "
                    + "description TEXT, dtstart INTEGER, dtend INTEGER, hasAlarm INTEGER, eventTimezone TEXT)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
            db.execSQL("CREATE VIEW events_view AS SELECT events.*, account_name, account_type FROM events "
                    + "JOIN calendars ON calendar_id = calendars._id");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            long id = db.insert(table, null, values);
            if (table.equals("events")) {
                System.out.println("[device] calendar: event " + id + " \"" + values.getAsString("title") + "\" added (events: " + events() + ")");
            }
            return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String table = uri.getPathSegments().get(0);
            return db.query(table.equals("events") ? "events_view" : table, projection, selection, args, null, null, order);
        }

        /** An event by its id (events/<id>), with its reminders. */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String[] id = {uri.getLastPathSegment()};
            db.delete("reminders", "event_id = ?", id);
            int rows = db.delete("events", "_id = ?", id);
            System.out.println("[device] calendar: event " + id[0] + (rows > 0 ? " deleted" : " not there") + " (events: " + events() + ")");
            return rows;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private long events() {
            return DatabaseUtils.queryNumEntries(db, "events");
        }
    }

    /** The geocoder service, without map data: a position's areas are named by the grid cells it lies in (1°, 0.1°, 0.01°). */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setCountryName(cell(latitude, longitude, 0));
            address.setAdminArea(cell(latitude, longitude, 1));
            address.setLocality(cell(latitude, longitude, 2));
            return Collections.singletonList(address);
        }

        private static String cell(double latitude, double longitude, int digits) {
            double size = Math.pow(10, -digits);
            return String.format(Locale.ROOT, "%." + digits + "f%s %." + digits + "f%s",
                    Math.abs(Math.floor(latitude / size) * size), latitude < 0 ? "S" : "N",
                    Math.abs(Math.floor(longitude / size) * size), longitude < 0 ? "W" : "E");
        }
    }

    /** fcntl's F_DUPFD as the kernel answers it: a descriptor not open in the process is refused (EBADF); an open one is
     *  handed back as itself (Robolectric closes no real descriptor). Other commands answer 0, as before. */
    @Implements(value = libcore.io.Linux.class, isInAndroidSdk = false)
    public static class Descriptors extends org.robolectric.shadows.ShadowLinux {
        @Implementation
        protected int fcntlInt(java.io.FileDescriptor fd, int cmd, int arg) throws android.system.ErrnoException {
            if (cmd != android.system.OsConstants.F_DUPFD && cmd != android.system.OsConstants.F_DUPFD_CLOEXEC) {
                return 0;
            }
            int number;
            try {
                java.lang.reflect.Field field = java.io.FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                number = field.getInt(fd);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (!new File("/proc/self/fd/" + number).exists()) {
                throw new android.system.ErrnoException("fcntl", android.system.OsConstants.EBADF);
            }
            return number;
        }
    }
}
