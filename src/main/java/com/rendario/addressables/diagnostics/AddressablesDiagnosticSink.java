/*
 * A receiver for AddressablesDiagnosticEvent objects, one call per event.
 */
package com.rendario.addressables.diagnostics;

public interface AddressablesDiagnosticSink {
    void onDiagnostic(AddressablesDiagnosticEvent event);
}
