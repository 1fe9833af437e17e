/*
 * Receives an event of a given type, with arguments left to each caller.
 */
package com.weldenix.android.magicviewcontroller.elements;

import com.weldenix.android.magicviewcontroller.actions.Event;

public interface MagicEventHandler {
	void eventTriggered(Event.Type eventType, Object... args);
}
