package com.rendario.galabasesdk.utils.macro;

/**
 * The kinds of IM event IMDispatch sends to the game. This game's build uses none.
 */
public enum GalaIMEventType {
}
