/*
 * Single-method callback: implementers receive each Event handed to onEvent.
 */
package com.garsazo.engine;

public interface Listener
{
	void onEvent(final Event data);
}
