/*
 * Callback receiving Addressables events as an outer action name plus a payload string.
 */
package com.rendario.galabasesdk.base.addressables;

/** Addressables 移动端事件出口。 */
public interface AddressablesSdkEventListener {
    String DOWNLOAD_EVENT = "on_base_call_back_addressables_download_event";

    void onEvent(String outerAction, String payload);
}
