package com.rendario.galabasesdk.ui;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what the SDK sends to the game, as "event|data", as it is sent (the events still reach Unity). */
final class Events {
    static final List<String> sent = new CopyOnWriteArrayList<>();

    static void listen() {
        sent.clear();
        GalaBaseSdkInteractionHelper.setEventInterceptor((type, name, data) -> {
            sent.add(name + "|" + data);
            return false;
        });
    }
}
