/*
 * Wraps a native library: InitWithActivity logs which root assets start with "model_", then passes
 * the activity's AssetManager and the two file names to the native Init and returns its result,
 * while Reset and Detect go straight to native code.
 */
package com.norlelor.pponetncnn;

import android.util.Log;

public class PPONcnn {
    static {
        // Runs once when the class is initialised, so the native methods are bound before any of
        // them can be called.
        System.loadLibrary("pponetncnn");
    }

    public boolean InitWithActivity(android.app.Activity activity, String param, String bin) {
        Log.i("PPONcnn", "InitWithActivity enter thread=" + Thread.currentThread().getName());
        android.content.res.AssetManager mgr = activity.getAssets();
        Log.i("PPONcnn", "AssetManager obtained: " + mgr);
        try {
            String[] files = mgr.list("");
            Log.i("PPONcnn", "asset root file count=" + (files == null ? -1 : files.length));
            if (files != null) {
                for (String f : files) {
                    if (f.startsWith("model_")) Log.i("PPONcnn", "found asset: " + f);
                }
            }
        } catch (Exception e) {
            // A listing failure is only logged, and native Init is still called.
            Log.e("PPONcnn", "list assets failed", e);
        }
        Log.i("PPONcnn", "about to call native Init");
        boolean r = Init(mgr, param, bin);
        Log.i("PPONcnn", "native Init returned " + r);
        return r;
    }

    public native boolean Init(android.content.res.AssetManager mgr, String param, String bin);

    public native void Reset();

    public native String Detect(float[] windowNorm);
}
