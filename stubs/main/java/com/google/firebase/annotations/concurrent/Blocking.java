// Stand-in for Firebase's @Blocking executor qualifier (firebase-annotations): the annotation.

package com.google.firebase.annotations.concurrent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Blocking {
}
