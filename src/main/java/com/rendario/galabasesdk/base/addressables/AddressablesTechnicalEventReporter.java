/*
 * Single-method callback through which Addressables diagnostic events are reported.
 */
package com.rendario.galabasesdk.base.addressables;

import com.rendario.addressables.diagnostics.AddressablesDiagnosticEvent;

/** 技术诊断观测出口。 */
public interface AddressablesTechnicalEventReporter {
    void report(AddressablesDiagnosticEvent event);
}
