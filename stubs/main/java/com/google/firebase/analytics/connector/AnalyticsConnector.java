// Stand-in for Firebase's AnalyticsConnector (firebase-analytics): the type only.

package com.google.firebase.analytics.connector;

public interface AnalyticsConnector {
}
