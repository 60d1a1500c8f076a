package com.rendario.galabasesdk.utils.Interaction;

/**
 * Receives the SDK's events for the game.
 */
public interface GalaBaseSdkInteractionInterface {
    void onInteractionEvent(String eventName, String eventData);
}
