/*
 * Runs the calendar functions against an in-memory `ContentProvider` registered under the calendar
 * authority. It keeps rows per table in a static map, gives them ids and understands just enough
 * of a selection to find, count and delete the game's events. Results reach the test as callback
 * strings awaited by name, with an occurrence count for repeats. The values seen are "0" when a
 * call worked, "1" for empty data or nothing to delete, and "1001" after refused permissions.
 */
package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.rendario.galabasesdk.base.GalaActivityManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CalendarFunctionsTest extends FunctionTestBase {
    private static final String ADDED = "on_base_call_back_sdk_add_calendar_event";

    /** The device's calendar: tables of rows; events take their calendar's account name. */
    public static class FakeCalendar extends ContentProvider {
        /**
         * Static, so the tests can read the rows directly; `onCreate` empties it each time the
         * provider is set up.
         */
        static final Map<String, List<ContentValues>> tables = new HashMap<>();

        @Override public boolean onCreate() { tables.clear(); return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /**
         * Table named by the URI's first path segment, for example "events" for
         * `CalendarContract.Events.CONTENT_URI`; it is created empty on first use.
         */
        private static List<ContentValues> table(Uri uri) {
            return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = table(uri);
            ContentValues row = new ContentValues(values);
            // Ids are the table size plus one, so the first row in each table is 1.
            row.put("_id", (long) rows.size() + 1);
            if (values.containsKey("calendar_id")) {
                // A `calendar_id` of n reads row n - 1 of the calendars table, so a calendar must
                // be inserted before any event that names it.
                row.put("account_name", tables.get("calendars").get(values.getAsInteger("calendar_id") - 1).getAsString("account_name"));
            }
            rows.add(row);
            return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (ContentValues row : table(uri)) {
                boolean match = true;
                // Clauses are split on " and " in any letter case, and clause i takes `args[i]`,
                // so each clause needs exactly one argument, in order. A clause with "<" compares
                // as longs, for example "dtstart<?" with "5000"; any other clause is string
                // equality. Only `_id` comes back.
                String[] clauses = selection.split("(?i) and ");
                for (int i = 0; i < clauses.length; i++) {
                    String column = clauses[i].split("[=<]")[0].trim();
                    match &= clauses[i].contains("<") ? row.getAsLong(column) < Long.parseLong(args[i])
                            : args[i].equals(row.getAsString(column));
                }
                if (match) {
                    cursor.addRow(new Object[]{row.getAsLong("_id")});
                }
            }
            return cursor;
        }

        @Override public int delete(Uri uri, String s, String[] a) {
            long id = ContentUris.parseId(uri);
            // Deletes by the id at the end of the URI, returning 1 if a row went and 0 otherwise.
            return table(uri).removeIf(row -> row.getAsLong("_id") == id) ? 1 : 0;
        }

        static int events() {
            // Returns 0 when no event table has been created yet.
            return tables.getOrDefault("events", new ArrayList<>()).size();
        }
    }

    @Before
    public void setUp() {
        // `onCreate` runs during setup, so each test starts with no tables.
        Robolectric.setupContentProvider(FakeCalendar.class, CalendarContract.AUTHORITY);
    }

    @Test
    public void addsReplacesDeletesAndClearsTheGamesEvents() throws Exception {
        // Both permissions are granted up front, so the adds run without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        String cup = "{\"title\":\"Cup\",\"description\":\"Final\",\"startTimeMillis\":1000,\"endTimeMillis\":2000,\"minuteAhead\":10}";
        call(FUNCTION_ADD_CALENDAR_EVENT, cup);
        assertEquals("0", await(ADDED));
        // the same title and description replace the stored event
        call(FUNCTION_ADD_CALENDAR_EVENT, cup);
        assertEquals("0", await(ADDED, 2));
        assertEquals(1, FakeCalendar.events());
        // Reminder row 1 is the second add's reminder, and its minutes come from `minuteAhead` 10.
        assertEquals(10, (int) FakeCalendar.tables.get("reminders").get(1).getAsInteger(CalendarContract.Reminders.MINUTES));
        call(FUNCTION_ADD_CALENDAR_EVENT, "");
        // Empty data is answered with "1" on the third callback.
        assertEquals("1", await(ADDED, 3));

        call(FUNCTION_DELETE_CALENDAR_EVENT, "{\"title\":\"Cup\",\"description\":\"Final\"}");
        assertEquals("0", await("on_base_call_back_sdk_delete_calendar_event"));
        assertEquals(0, FakeCalendar.events());
        call(FUNCTION_DELETE_CALENDAR_EVENT, "{\"title\":\"Cup\",\"description\":\"Final\"}");
        // A second delete finds nothing left and reports "1".
        assertEquals("1", await("on_base_call_back_sdk_delete_calendar_event", 2));

        call(FUNCTION_ADD_CALENDAR_EVENT, "{\"title\":\"Early\",\"startTimeMillis\":1000,\"endTimeMillis\":2000}");
        call(FUNCTION_ADD_CALENDAR_EVENT, "{\"title\":\"Late\",\"startTimeMillis\":9000,\"endTimeMillis\":9500}");
        // Waits for the fifth add callback, that is, both of these adds.
        await(ADDED, 5);
        // With a start time of 5000, only one of the two events (starts 1000 and 9000) is cleared;
        // the empty filter below clears the rest.
        call(FUNCTION_CLEAR_CALENDAR_EVENTS, "{\"startTimeMillis\":5000}");
        assertEquals("0", await("on_base_call_back_sdk_clear_calendar_events"));
        assertEquals(1, FakeCalendar.events());
        call(FUNCTION_CLEAR_CALENDAR_EVENTS, "{}");
        assertEquals("0", await("on_base_call_back_sdk_clear_calendar_events", 2));
        assertEquals(0, FakeCalendar.events());
    }

    @Test
    public void aRefusedPermissionIsReported() throws Exception {
        // No permissions granted here, so the add asks for them, with `WRITE_CALENDAR` first.
        call(FUNCTION_ADD_CALENDAR_EVENT, "{\"title\":\"Cup\",\"startTimeMillis\":1000,\"endTimeMillis\":2000}");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked[0]);
        // -1 is `PackageManager.PERMISSION_DENIED`, so both permissions are refused.
        GalaActivityManager.onRequestPermissionsResult(activity, shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{-1, -1});
        assertEquals("1001", await(ADDED));
        assertEquals(0, FakeCalendar.events());
    }
}
