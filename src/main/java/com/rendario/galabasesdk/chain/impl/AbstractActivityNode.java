package com.rendario.galabasesdk.chain.impl;

import android.app.Activity;

import com.rendario.galabasesdk.chain.Chain;

import java.lang.ref.WeakReference;

/**
 * A node that works on an activity, held weakly: getActivity() is null once it is gone.
 */
public abstract class AbstractActivityNode implements Chain.Node {
    private final WeakReference<Activity> activity;

    public AbstractActivityNode(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    protected Activity getActivity() {
        return activity.get();
    }
}
