package com.rendario.galabasesdk.utils.dataProcessing;

import androidx.core.content.FileProvider;

/**
 * The SDK's own FileProvider (authority "<package>.galafileprovider"), so that its paths do not
 * clash with a FileProvider the game declares.
 */
public class GalaFileProvider extends FileProvider {
}
