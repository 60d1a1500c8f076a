// Stand-in for the TouTiao (Ocean Engine) module (analytics), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.toutiao;

import standin.TraceStandIn;

public class GalaTouTiaoManager extends TraceStandIn {
}
