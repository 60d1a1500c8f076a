// Stand-in for the TalkingData module (analytics), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.talkingdata;

import standin.TraceStandIn;

public class GalaTalkingDataManager extends TraceStandIn {
}
