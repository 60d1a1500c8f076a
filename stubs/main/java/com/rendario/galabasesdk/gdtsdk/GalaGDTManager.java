// Stand-in for the GDT (Tencent ads) user actions module (analytics), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.gdtsdk;

import standin.TraceStandIn;

public class GalaGDTManager extends TraceStandIn {
}
