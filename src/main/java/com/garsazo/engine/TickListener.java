/*
 * Callback for Engine's per-frame ticks, given the previous frame's milliseconds.
 */
package com.garsazo.engine;

public interface TickListener {

          public void onTick(int dt);

}
