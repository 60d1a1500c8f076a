// Stand-in for Firebase's BreadcrumbSource (firebase-crashlytics): the type only.

package com.google.firebase.crashlytics.internal.breadcrumbs;

public interface BreadcrumbSource {
}
