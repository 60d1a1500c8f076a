// Stand-in for the Firebase Analytics module (analytics), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.firebase;

import standin.TraceStandIn;

public class GalaFirebaseManager extends TraceStandIn {
}
