// Stand-in for Google Play services' OnSuccessListener (play-services-tasks): the listener type.

package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
