/*
 * Timers count in engine game time, and a timer is due at baseTime + remaining. Active timers sit
 * in one static array of at most 15, kept sorted by due time, so Engine.processTimers can fire
 * them from the front by pushing a type 1 event through each timer's own EventQueue. schedule
 * starts a timer and stamps it with the current state index. pause keeps the unused time, and
 * resume counts again from the current game time. active mirrors membership in the array, so
 * insertTimer and removeTimer ignore repeated calls.
 */
package com.garsazo.engine;

import com.garsazo.states.StateManager;

public final class GameTimer {

          private static final int MAX_TIMERS = 15;

          // active timers, sorted by due time
          protected static final GameTimer[] timers = new GameTimer[MAX_TIMERS];

          public static int timerCount = 0;

          public  EventQueue events;

          public boolean repeating;

          /**
           * Game-time milliseconds left, counted from baseTime.
           */
          public int remaining;

          public int period;

          public boolean active;

          private long baseTime;

          /**
           * StateManager.currentIndex at the last schedule call.
           */
          public int tag;

          /**
           * Counts first, then fills an array of exactly that size in due-time order; returns
           * null, not an empty array, when no timer has the tag.
           */
          public static final GameTimer[] getTimersByTag(int tag) {
                    int count = 0, j = 0;
                    for (int i = 0; i < timerCount; i++)
                              if (timers[i].tag == tag)
                                        count++;

                    if (count == 0) return null;
                    GameTimer[] result = new GameTimer[count];

                    for (int i = 0; i < timerCount; i++)
                              if (timers[i].tag == tag) {
                                        result[j] = timers[i];
                                        j++;
                              }

                    return result;
          }

          public GameTimer() {
                    events   = new EventQueue();
                    period   = 0;
          }

          /**
           * Sets the period but does not start the timer; schedule or restart does that.
           */
          public GameTimer(int period, boolean repeating) {
                    events   = new EventQueue();
                    setPeriod(period);
                    this.repeating   = repeating;
                    remaining        = this.period;
          }

          /**
           * Removing before inserting re-sorts a timer that is already active.
           */
          public final void schedule(int period, boolean repeating) {
                    setPeriod(period);
                    this.repeating   = repeating;
                    this.remaining   = this.period;
                    this.baseTime    = Engine.getGameTime();
                    this.tag         = StateManager.currentIndex;
                    removeTimer(this);
                    insertTimer(this);
          }

          /**
           * A timer built by the no-argument constructor has period 0, so restart does nothing
           * until a period is set.
           */
          public final void restart() {
                    if (this.period > 0)
                              this.schedule(this.period, this.repeating);
          }

          public final void cancel() {
                    removeTimer(this);
          }

          public final void pause() {
                    if (!this.active)
                              return;
                    // Example: remaining 1000 with baseTime 2000, paused at 2300, leaves 700;
                    // resumed at 5000, the timer is due at 5700.
                    this.remaining = (int) (this.remaining - (Engine.getGameTime() - this.baseTime));
                    removeTimer(this);
          }

          public final void resume() {
                    if (this.active)
                              return;
                    this.baseTime = Engine.getGameTime();
                    insertTimer(this);
          }

          public final void stop() {
                    removeTimer(this);
          }

          public final void setPeriod(int period) {
                    // Clamps to at least 1 ms, so 0 and -5 both become 1.
                    this.period = period <= 0 ? 1 : period;
          }

          protected final long getDueTime() {
                    return this.baseTime + this.remaining;
          }

          private static final void insertTimer(GameTimer timer) {
                    if (timer.active)
                              return;

                    timer.active = true;

                    if (timerCount == MAX_TIMERS)
                              throw new RuntimeException("Maximum number of timers reached.");

                    // Insertion sort from the back: every timer not due earlier moves up one slot.
                    // Example: due times [100, 300, 500] plus a new 300; 500 and the old 300 move
                    // up, and the new timer lands at index 1, ahead of the one with the same due
                    // time.
                    int i = 0;
                    for (int j = timerCount - 1; j >= 0; j--) {
                              if (timers[j].getDueTime() < timer.getDueTime()) {
                                        i = j + 1;
                                        break;
                              }
                              timers[j + 1] = timers[j];
                    }

                    timers[i] = timer;
                    timerCount++;
          }

          private static final void removeTimer(GameTimer timer) {
                    if (!timer.active)
                              return;

                    timer.active = false;
                    // Example: [A, B, C] without B moves C to index 1 and makes timerCount 2, and
                    // the second loop nulls slot 2.
                    int displace = 0;

                    for (int i = 0; i < timerCount; i++) {
                              if (timers[i] == timer) {
                                        displace++;
                                        timerCount--;
                              }
                              if (displace > 0 && i < timerCount)
                                        timers[i] = timers[i + displace];
                    }

                    for (int i = timerCount; i < timerCount + displace; i++) {
                              timers[i] = null;
                    }
          }

}
