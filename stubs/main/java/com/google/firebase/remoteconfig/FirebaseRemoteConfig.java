// Stand-in for FirebaseRemoteConfig (firebase-config, remote configuration service) of the default app: fetchAndActivate
// posts the app's id to the fetch service of the app's project ("<url>/v1/projects/<project_id>/namespaces/firebase:fetch",
// the API key in X-Goog-Api-Key) at the URL in the system property firebase.remoteconfig.url, and activates the entries
// it answers ({"entries":{...}}). Without that setting, or when the service cannot be reached or refuses, the fetch
// fails and the active values stay as they were.

package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    public static final String URL_PROPERTY = "firebase.remoteconfig.url";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile Map<String, FirebaseRemoteConfigValue> active = Collections.emptyMap();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The settings are ignored here, so no minimum fetch interval applies and each
     * fetchAndActivate call goes to the service; Firebase applies the interval and may answer from
     * its cache.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Fetches the service's entries and activates them (true). */
    public Task<Boolean> fetchAndActivate() {
        // A successful fetch always gives true here; Firebase gives false when the fetched values
        // were already active.
        FirebaseOptions options = FirebaseApp.getInstance().getOptions();
        return Tasks.call(executor, () -> {
            try {
                active = fetch(options);
                return true;
            } catch (IOException e) {
                Log.w("FirebaseRemoteConfig", "fetchAndActivate failed: " + e);
                throw e;
            }
        });
    }

    private static Map<String, FirebaseRemoteConfigValue> fetch(FirebaseOptions options) throws IOException {
        String base = System.getProperty(URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            throw new IOException("no Remote Config service is set (" + URL_PROPERTY + ")");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/v1/projects/" + options.getProjectId()
                + "/namespaces/firebase:fetch").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Goog-Api-Key", options.getApiKey());
        JsonObject body = new JsonObject();
        body.addProperty("appId", options.getApplicationId());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("Remote Config fetch answered HTTP " + c.getResponseCode());
        }
        JsonObject answer;
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            answer = JsonParser.parseReader(in).getAsJsonObject();
        }
        Map<String, FirebaseRemoteConfigValue> values = new HashMap<>();
        if (answer.has("entries")) {
            answer.getAsJsonObject("entries").entrySet().forEach(e -> values.put(e.getKey(), new Value(e.getValue().getAsString())));
        }
        return values;
    }

    /**
     * Only fetched values are returned here; Firebase also includes in-app defaults.
     */
    public Map<String, FirebaseRemoteConfigValue> getAll() {
        return active;
    }

    /** A fetched value, converted as Remote Config converts: booleans from 1/true/t/yes/y/on and 0/false/f/no/n/off/"". */
    private static final class Value implements FirebaseRemoteConfigValue {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        @Override
        public String asString() {
            return value;
        }

        @Override
        public boolean asBoolean() {
            if (value.matches("(?i)1|true|t|yes|y|on")) {
                return true;
            }
            if (value.matches("(?i)0|false|f|no|n|off|")) {
                return false;
            }
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
        }

        @Override
        public long asLong() {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.");
            }
        }
    }
}
