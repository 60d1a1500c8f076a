// Stand-in for Firebase's FirebaseOptions (firebase-common): the options of an app; fromResource reads the app's
// Firebase settings (the string resources google_app_id, google_api_key, project_id), as Firebase does.

package com.google.firebase;

import android.content.Context;

/**
 * Holds only app id, project id and API key; Firebase's options also hold sender id, database URL
 * and storage bucket.
 */
public final class FirebaseOptions {
    private final String applicationId;
    private final String projectId;
    private final String apiKey;

    private FirebaseOptions(String applicationId, String projectId, String apiKey) {
        this.applicationId = applicationId;
        this.projectId = projectId;
        this.apiKey = apiKey;
    }

    /** The options from the app's string resources, or null without a google_app_id. */
    public static FirebaseOptions fromResource(Context context) {
        String applicationId = string(context, "google_app_id");
        return applicationId == null ? null
                : new FirebaseOptions(applicationId, string(context, "project_id"), string(context, "google_api_key"));
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public static final class Builder {
        private String applicationId;
        private String projectId;
        private String apiKey;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * No check here; Firebase's build fails when the application id is unset.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, projectId, apiKey);
        }
    }
}
