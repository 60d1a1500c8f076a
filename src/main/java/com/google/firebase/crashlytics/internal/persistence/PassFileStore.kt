package com.google.firebase.crashlytics.internal.persistence

import android.content.Context

/**
 * The file store of the SDK's own Crashlytics instance, handed to its core, its sessions subscriber
 * and its settings.
 */
class PassFileStore(context: Context) : FileStore(context)
