package com.rendario.galabasesdk.utils.dataProcessing;

import androidx.core.content.FileProvider;

/**
 * The SDK's FileProvider, authority "&lt;package&gt;.galafileprovider" (paths in
 * res/xml/gala_file_paths.xml); its own class so it does not clash with the app's.
 */
public class GalaFileProvider extends FileProvider {
}
