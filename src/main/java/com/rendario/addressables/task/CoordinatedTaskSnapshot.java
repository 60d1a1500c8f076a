/*
 * Bundles a resource task snapshot, its stage string and the startup update metadata into one
 * value, whose public final fields the constructor sets once, as given and without checks.
 */
package com.rendario.addressables.task;

import com.rendario.addressables.manager.ResourceTaskSnapshot;
import com.rendario.addressables.startup.StartupUpdateMetadata;

public final class CoordinatedTaskSnapshot {
    public final ResourceTaskSnapshot task;
    /** METADATA (fetching), METADATA_READY, BUNDLES (downloading) or DONE. */
    public final String stage;
    public final StartupUpdateMetadata startupMetadata;

    public CoordinatedTaskSnapshot(ResourceTaskSnapshot task, String stage,
            StartupUpdateMetadata startupMetadata) {
        this.task = task;
        this.stage = stage;
        this.startupMetadata = startupMetadata;
    }
}
