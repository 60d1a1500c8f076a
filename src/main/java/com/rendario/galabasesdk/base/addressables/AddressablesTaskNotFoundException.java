/*
 * Unchecked exception type marking a requested Addressables task as not found.
 */
package com.rendario.galabasesdk.base.addressables;

final class AddressablesTaskNotFoundException extends IllegalArgumentException {
    AddressablesTaskNotFoundException(String message) {
        super(message);
    }
}
